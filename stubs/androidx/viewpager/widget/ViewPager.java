package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for AndroidX's ViewPager (Google's Maven repository is not reachable here). Pages lie
 * side by side, each as wide as the pager, scrolled to the current one; the current page and
 * offscreenPageLimit pages on each side are kept, and a drag past the touch slop goes to the next
 * or previous page (without animation). Shrunk names the code calls: c (addOnPageChangeListener),
 * m (SimpleOnPageChangeListener) with d (onPageSelected).
 */
public class ViewPager extends ViewGroup {

    public PagerAdapter adapter;
    public int currentItem;
    public int offscreenPageLimit = 1;
    /** The adapter's objects of the kept pages, by position. */
    public final TreeMap<Integer, Object> items = new TreeMap<>();
    public final List<m> listeners = new ArrayList<>();
    public final int touchSlop;
    public float downX;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public static class m {
        public void d(int position) {
        }
    }

    public void c(m listener) {
        listeners.add(listener);
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            for (Map.Entry<Integer, Object> item : items.entrySet()) {
                this.adapter.destroyItem(this, item.getKey(), item.getValue());
            }
            items.clear();
            this.adapter.pager = null;
        }
        this.adapter = adapter;
        currentItem = 0;
        if (adapter != null) {
            adapter.pager = this;
            populate();
        }
        scrollTo(0, 0);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    /** Tells the listeners when the page changes; an item out of range goes to the nearest page. */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean changed = item != currentItem;
        currentItem = item;
        populate();
        scrollTo(item * getWidth(), 0);
        if (changed) {
            for (m listener : new ArrayList<>(listeners)) {
                listener.d(item);
            }
        }
    }

    public void setOffscreenPageLimit(int limit) {
        offscreenPageLimit = Math.max(1, limit);
        if (adapter != null) {
            populate();
        }
    }

    /** Drops the pages whose objects the adapter no longer places, then fills the window again. */
    void dataSetChanged() {
        for (Iterator<Map.Entry<Integer, Object>> it = items.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Object> item = it.next();
            if (adapter.getItemPosition(item.getValue()) == PagerAdapter.POSITION_NONE) {
                adapter.destroyItem(this, item.getKey(), item.getValue());
                it.remove();
            }
        }
        currentItem = Math.max(0, Math.min(currentItem, adapter.getCount() - 1));
        populate();
    }

    void populate() {
        int from = currentItem - offscreenPageLimit;
        int to = Math.min(adapter.getCount() - 1, currentItem + offscreenPageLimit);
        for (Iterator<Map.Entry<Integer, Object>> it = items.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Object> item = it.next();
            if (item.getKey() < from || item.getKey() > to) {
                adapter.destroyItem(this, item.getKey(), item.getValue());
                it.remove();
            }
        }
        for (int i = Math.max(0, from); i <= to; i++) {
            if (!items.containsKey(i)) {
                items.put(i, adapter.instantiateItem(this, i));
            }
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            for (Map.Entry<Integer, Object> item : items.entrySet()) {
                if (adapter.isViewFromObject(child, item.getValue())) {
                    child.layout(item.getKey() * width, 0, (item.getKey() + 1) * width, b - t);
                }
            }
        }
        scrollTo(currentItem * width, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(ev.getX() - downX) > touchSlop) {
            setCurrentItem(currentItem + (ev.getX() < downX ? 1 : -1));
        }
        return adapter != null;
    }
}
