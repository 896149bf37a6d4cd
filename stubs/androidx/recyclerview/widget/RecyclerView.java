package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for AndroidX's RecyclerView (Google's Maven repository is not reachable here). It keeps
 * one holder per item (no recycling), lays the rows out in a line as its LinearLayoutManager says,
 * scrolls by drag, hands a fast drag's velocity to its fling listener (a snap helper), and applies
 * item decorations. Shrunk names the code calls: h (addItemDecoration),
 * e0 (getChildAdapterPosition).
 */
public class RecyclerView extends ViewGroup {

    public static final int NO_POSITION = -1;

    public Adapter adapter;
    public o layoutManager;
    public ItemAnimator itemAnimator;
    public final List<ItemDecoration> decorations = new ArrayList<>();
    public final List<ViewHolder> holders = new ArrayList<>();
    public final State state = new State();
    public final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onItemRangeChanged(int position, Object payload) {
            if (position >= 0 && position < holders.size()) {
                ViewHolder holder = holders.get(position);
                List<Object> payloads = payload == null ? Collections.emptyList() : Collections.singletonList(payload);
                adapter.onBindViewHolder(holder, position, payloads);
            }
        }

        @Override
        public void onItemRangeInserted(int position) {
            if (layoutManager == null || position < 0 || position > holders.size()) {
                rebuild();
                return;
            }
            ViewHolder holder = create(position);
            holders.add(position, holder);
            renumber();
            addView(holder.itemView, position);
        }

        @Override
        public void onItemRangeRemoved(int position) {
            if (position < 0 || position >= holders.size()) {
                rebuild();
                return;
            }
            ViewHolder holder = holders.remove(position);
            holder.position = NO_POSITION;
            renumber();
            removeView(holder.itemView);
        }
    };

    public int touchSlop;
    public float lastX;
    public float lastY;
    public boolean dragging;
    public OnFlingListener onFlingListener;
    public VelocityTracker velocityTracker;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.observers.remove(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.observers.add(observer);
        }
        scrollTo(0, 0);
        rebuild();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(o layoutManager) {
        this.layoutManager = layoutManager;
        layoutManager.recyclerView = this;
        rebuild();
    }

    public o getLayoutManager() {
        return layoutManager;
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        requestLayout();
        invalidate();
    }

    /** addItemDecoration */
    public void h(ItemDecoration decoration) {
        addItemDecoration(decoration);
    }

    public void setOnFlingListener(OnFlingListener listener) {
        onFlingListener = listener;
    }

    public void setItemAnimator(ItemAnimator animator) {
        itemAnimator = animator;
    }

    public int getChildAdapterPosition(View child) {
        for (ViewHolder holder : holders) {
            if (holder.itemView == child) {
                return holder.position;
            }
        }
        return NO_POSITION;
    }

    /** getChildAdapterPosition */
    public int e0(View child) {
        return getChildAdapterPosition(child);
    }

    public void scrollToPositionWithOffset(int position, int offset) {
        if (position < 0 || position >= holders.size()) {
            return;
        }
        View view = holders.get(position).itemView;
        if (isVertical()) {
            scrollTo(0, clamp(view.getTop() - offset, contentLength() - getHeight()));
        } else {
            scrollTo(clamp(view.getLeft() - offset, contentLength() - getWidth()), 0);
        }
    }

    public final boolean isVertical() {
        return !(layoutManager instanceof LinearLayoutManager)
                || ((LinearLayoutManager) layoutManager).orientation == LinearLayoutManager.VERTICAL;
    }

    public final ViewHolder create(int position) {
        int type = adapter.getItemViewType(position);
        ViewHolder holder = adapter.onCreateViewHolder(this, type);
        holder.viewType = type;
        holder.position = position;
        adapter.onBindViewHolder(holder, position, Collections.emptyList());
        return holder;
    }

    public final void renumber() {
        for (int i = 0; i < holders.size(); i++) {
            holders.get(i).position = i;
        }
    }

    public final void rebuild() {
        for (ViewHolder holder : holders) {
            holder.position = NO_POSITION;
        }
        holders.clear();
        removeAllViews();
        if (adapter == null || layoutManager == null) {
            return;
        }
        int count = adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            ViewHolder holder = create(i);
            holders.add(holder);
            addView(holder.itemView);
        }
    }

    public final Rect offsetsOf(View child) {
        Rect total = new Rect();
        if (child.getLayoutParams() instanceof MarginLayoutParams) {
            MarginLayoutParams margins = (MarginLayoutParams) child.getLayoutParams();
            total.set(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin);
        }
        Rect rect = new Rect();
        state.itemCount = adapter == null ? 0 : adapter.getItemCount();
        for (ItemDecoration decoration : decorations) {
            rect.setEmpty();
            decoration.getItemOffsets(rect, child, this, state);
            total.left += rect.left;
            total.top += rect.top;
            total.right += rect.right;
            total.bottom += rect.bottom;
        }
        return total;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams params) {
        return params instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams params) {
        return new MarginLayoutParams(params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean vertical = isVertical();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int content = 0;
        int cross = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Rect offsets = offsetsOf(child);
            LayoutParams lp = child.getLayoutParams();
            if (vertical) {
                int available = Math.max(0, width - getPaddingLeft() - getPaddingRight() - offsets.left - offsets.right);
                child.measure(childSpec(lp.width, available),
                        lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                content += child.getMeasuredHeight() + offsets.top + offsets.bottom;
                cross = Math.max(cross, child.getMeasuredWidth() + offsets.left + offsets.right);
            } else {
                int available = Math.max(0, height - getPaddingTop() - getPaddingBottom() - offsets.top - offsets.bottom);
                child.measure(lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        childSpec(lp.height, available));
                content += child.getMeasuredWidth() + offsets.left + offsets.right;
                cross = Math.max(cross, child.getMeasuredHeight() + offsets.top + offsets.bottom);
            }
        }
        int wantWidth = (vertical ? cross : content) + getPaddingLeft() + getPaddingRight();
        int wantHeight = (vertical ? content : cross) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(wantWidth, widthMeasureSpec), resolveSize(wantHeight, heightMeasureSpec));
    }

    public static int childSpec(int size, int available) {
        if (size >= 0) {
            return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        }
        return MeasureSpec.makeMeasureSpec(available, size == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean vertical = isVertical();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Rect offsets = offsetsOf(child);
            int left = x + offsets.left;
            int top = y + offsets.top;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            if (vertical) {
                y = top + child.getMeasuredHeight() + offsets.bottom;
            } else {
                x = left + child.getMeasuredWidth() + offsets.right;
            }
        }
    }

    public final int contentLength() {
        int last = getChildCount() - 1;
        if (last < 0) {
            return 0;
        }
        View child = getChildAt(last);
        Rect offsets = offsetsOf(child);
        return isVertical() ? child.getBottom() + offsets.bottom + getPaddingBottom() : child.getRight() + offsets.right + getPaddingRight();
    }

    public static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return isVertical() && (direction < 0 ? getScrollY() > 0 : getScrollY() < contentLength() - getHeight());
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return !isVertical() && (direction < 0 ? getScrollX() > 0 : getScrollX() < contentLength() - getWidth());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        track(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float delta = isVertical() ? event.getY() - lastY : event.getX() - lastX;
            dragging = Math.abs(delta) > touchSlop;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        track(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // As RecyclerView reports it, a fling toward later items has a positive velocity.
            velocityTracker.computeCurrentVelocity(1000);
            int velocityX = (int) -velocityTracker.getXVelocity();
            int velocityY = (int) -velocityTracker.getYVelocity();
            velocityTracker.recycle();
            velocityTracker = null;
            int min = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
            if (onFlingListener != null && event.getActionMasked() == MotionEvent.ACTION_UP
                    && Math.abs(isVertical() ? velocityY : velocityX) >= min) {
                onFlingListener.onFling(velocityX, velocityY);
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (isVertical()) {
                scrollTo(0, clamp(getScrollY() + (int) (lastY - event.getY()), contentLength() - getHeight()));
            } else {
                scrollTo(clamp(getScrollX() + (int) (lastX - event.getX()), contentLength() - getWidth()), 0);
            }
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    /** Feeds the drag's velocity, from its first touch on. */
    public final void track(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            velocityTracker.clear();
        }
        velocityTracker.addMovement(event);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ItemDecoration decoration : decorations) {
            decoration.onDraw(canvas, this, state);
        }
    }

    /** Hears the flings of a drag (SnapHelper is one). */
    public abstract static class OnFlingListener {
        public abstract boolean onFling(int velocityX, int velocityY);
    }

    /** Hears an adapter's change notices. */
    public abstract static class AdapterDataObserver {
        public abstract void onChanged();

        public abstract void onItemRangeChanged(int position, Object payload);

        public abstract void onItemRangeInserted(int position);

        public abstract void onItemRangeRemoved(int position);
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        public final List<AdapterDataObserver> observers = new ArrayList<>();

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
            onBindViewHolder(holder, position);
        }

        public final void notifyDataSetChanged() {
            for (AdapterDataObserver observer : new ArrayList<>(observers)) {
                observer.onChanged();
            }
        }

        /** notifyDataSetChanged */
        public final void l() {
            notifyDataSetChanged();
        }

        public final void notifyItemChanged(int position) {
            notifyItemChanged(position, null);
        }

        public final void notifyItemChanged(int position, Object payload) {
            for (AdapterDataObserver observer : new ArrayList<>(observers)) {
                observer.onItemRangeChanged(position, payload);
            }
        }

        public final void notifyItemInserted(int position) {
            for (AdapterDataObserver observer : new ArrayList<>(observers)) {
                observer.onItemRangeInserted(position);
            }
        }

        public final void notifyItemRemoved(int position) {
            for (AdapterDataObserver observer : new ArrayList<>(observers)) {
                observer.onItemRangeRemoved(position);
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        public int position = NO_POSITION;
        public int viewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }

        /** getAdapterPosition */
        public final int j() {
            return position;
        }

        public final int getItemViewType() {
            return viewType;
        }
    }

    public static class State {
        public int itemCount;

        public int getItemCount() {
            return itemCount;
        }
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }

        public void onDraw(Canvas canvas, RecyclerView parent, State state) {
        }
    }

    public abstract static class ItemAnimator {
        public boolean canReuseUpdatedViewHolder(ViewHolder viewHolder) {
            return true;
        }
    }

    /** LayoutManager. Shrunk names: h0 (getPosition), k (canScrollHorizontally), l (canScrollVertically), Y (getItemCount). */
    public abstract static class o {
        public RecyclerView recyclerView;

        public int h0(View view) {
            return recyclerView.getChildAdapterPosition(view);
        }

        public boolean k() {
            return false;
        }

        public boolean l() {
            return false;
        }

        public int Y() {
            return recyclerView == null || recyclerView.adapter == null ? 0 : recyclerView.adapter.getItemCount();
        }
    }
}
