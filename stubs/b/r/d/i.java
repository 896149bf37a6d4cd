package b.r.d;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for AndroidX's LinearSnapHelper under its shrunk name (Google's Maven repository is not
 * reachable here): attached to a list (b), it turns each fling into a jump that centres the item
 * at findTargetSnapPosition (h); findSnapView (g) is the child nearest the list's centre.
 */
public class i extends RecyclerView.OnFlingListener {

    public RecyclerView recyclerView;

    /** attachToRecyclerView */
    public void b(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.setOnFlingListener(this);
    }

    @Override
    public boolean onFling(int velocityX, int velocityY) {
        RecyclerView.o layoutManager = recyclerView.getLayoutManager();
        int target = layoutManager == null ? RecyclerView.NO_POSITION : h(layoutManager, velocityX, velocityY);
        if (target < 0 || target >= recyclerView.getChildCount()) {
            return false;
        }
        View view = recyclerView.getChildAt(target);
        boolean vertical = layoutManager.l();
        int offset = vertical ? (recyclerView.getHeight() - view.getHeight()) / 2 : (recyclerView.getWidth() - view.getWidth()) / 2;
        ((LinearLayoutManager) layoutManager).C2(target, offset);
        return true;
    }

    /** findSnapView: the child whose centre is nearest the list's centre, or null. */
    public View g(RecyclerView.o layoutManager) {
        boolean vertical = layoutManager.l();
        int centre = vertical ? recyclerView.getScrollY() + recyclerView.getHeight() / 2 : recyclerView.getScrollX() + recyclerView.getWidth() / 2;
        View nearest = null;
        int best = Integer.MAX_VALUE;
        for (int k = 0; k < recyclerView.getChildCount(); k++) {
            View child = recyclerView.getChildAt(k);
            int distance = Math.abs((vertical ? child.getTop() + child.getHeight() / 2 : child.getLeft() + child.getWidth() / 2) - centre);
            if (distance < best) {
                best = distance;
                nearest = child;
            }
        }
        return nearest;
    }

    /** findTargetSnapPosition: the item a fling ends on; the centred one here. */
    public int h(RecyclerView.o layoutManager, int velocityX, int velocityY) {
        View view = g(layoutManager);
        return view == null ? RecyclerView.NO_POSITION : layoutManager.h0(view);
    }
}
