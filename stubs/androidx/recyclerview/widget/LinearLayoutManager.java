package androidx.recyclerview.widget;

import android.content.Context;

/**
 * Stand-in for AndroidX's LinearLayoutManager (Google's Maven repository is not reachable here):
 * keeps the orientation the stand-in RecyclerView lays its rows out by. Shrunk name C2
 * (scrollToPositionWithOffset).
 */
public class LinearLayoutManager extends RecyclerView.o {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public final int orientation;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        this.orientation = orientation;
    }

    @Override
    public boolean k() {
        return orientation == HORIZONTAL;
    }

    @Override
    public boolean l() {
        return orientation == VERTICAL;
    }

    /** scrollToPositionWithOffset */
    public void C2(int position, int offset) {
        if (recyclerView != null) {
            recyclerView.scrollToPositionWithOffset(position, offset);
        }
    }
}
