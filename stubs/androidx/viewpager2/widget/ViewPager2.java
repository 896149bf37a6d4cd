package androidx.viewpager2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for AndroidX's ViewPager2 (Google's Maven repository is not reachable here): shows one
 * page of a RecyclerView adapter at a time, in a holder the adapter creates and binds for that
 * page, and turns the page by a swipe along its orientation. Each change of page is told to the
 * page-change callbacks. The adapter's change notices reach the shown page. Shrunk names: j
 * (setCurrentItem), g (registerOnPageChangeCallback), n (unregisterOnPageChangeCallback).
 */
public class ViewPager2 extends FrameLayout {

    public static final int ORIENTATION_HORIZONTAL = 0;
    public static final int ORIENTATION_VERTICAL = 1;

    public RecyclerView.Adapter adapter;
    public RecyclerView.ViewHolder holder;
    public int currentItem;
    public int orientation = ORIENTATION_HORIZONTAL;
    public final List<i> callbacks = new ArrayList<>();
    public final int touchSlop;
    public float downX, downY;
    public final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            show(Math.min(currentItem, Math.max(0, adapter.getItemCount() - 1)));
        }

        @Override
        public void onItemRangeChanged(int position, Object payload) {
            if (holder != null && position == currentItem) {
                adapter.onBindViewHolder(holder, position, payload == null ? Collections.emptyList() : Collections.singletonList(payload));
            }
        }

        @Override
        public void onItemRangeInserted(int position) {
            onChanged();
        }

        @Override
        public void onItemRangeRemoved(int position) {
            onChanged();
        }
    };

    public ViewPager2(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.observers.remove(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.observers.add(observer);
        }
        show(0);
    }

    public RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    /** Pages move at once here, smooth or not. */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getItemCount() - 1));
        if (item == currentItem) {
            return;
        }
        show(item);
        for (i callback : new ArrayList<>(callbacks)) {
            callback.c(item);
        }
    }

    /** setCurrentItem */
    public void j(int item, boolean smoothScroll) {
        setCurrentItem(item, smoothScroll);
    }

    /** registerOnPageChangeCallback */
    public void g(i callback) {
        callbacks.add(callback);
    }

    /** unregisterOnPageChangeCallback */
    public void n(i callback) {
        callbacks.remove(callback);
    }

    /** Shows the page in a new holder, so a late bind of the old page cannot land on it. */
    public final void show(int item) {
        removeAllViews();
        holder = null;
        currentItem = item;
        if (adapter == null || item >= adapter.getItemCount()) {
            return;
        }
        int type = adapter.getItemViewType(item);
        holder = adapter.onCreateViewHolder(this, type);
        holder.viewType = type;
        holder.position = item;
        addView(holder.itemView);
        adapter.onBindViewHolder(holder, item, Collections.emptyList());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            return false;
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(distance(event)) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(distance(event)) > touchSlop) {
            // A swipe toward the start (left or up) shows the next page.
            setCurrentItem(currentItem + (distance(event) < 0 ? 1 : -1), true);
        }
        return true;
    }

    public final float distance(MotionEvent event) {
        return orientation == ORIENTATION_VERTICAL ? event.getY() - downY : event.getX() - downX;
    }

    /** OnPageChangeCallback. Shrunk name: c (onPageSelected). */
    public abstract static class i {
        public void c(int position) {
        }
    }
}
