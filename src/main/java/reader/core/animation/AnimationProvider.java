/*
 * Drives a horizontal page turn for a BaseWidget. A drag sets the progress from the finger's
 * distance, a release or tap animates the progress to 1 or back to 0, and draw shifts the current
 * and target page bitmaps by that progress. Only the latest animator may change the state: each
 * listener checks that it is still the active one, so reset can cancel a turn without its
 * callbacks applying stale updates.
 */
package reader.core.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;

import org.zenvovel.widget.BaseWidget;

import reader.core.util.PageKind;

/**
 * The page turn: the page slides off to the side while its neighbour slides in, following a drag
 * or animated. A turn that completes ends in the widget's onPageTurnedAsync.
 */
public final class AnimationProvider {
    public enum State {
        NoScrolling,
        PreManualScrolling,
        ManualScrolling,
        AnimatedScrollingForward,
        AnimatedScrollingBackward,
        TerminatedScrollingForward,
        TerminatedScrollingBackward
    }

    public final BaseWidget widget;
    private State state = State.NoScrolling;
    private PageKind target = PageKind.current;
    /**
     * The x where the drag started; the drag direction and distance are measured from it.
     */
    private int startX;
    /** How far the turn has gone, 0 to 1. */
    private float progress;
    private ValueAnimator animator;

    public AnimationProvider(BaseWidget widget) {
        this.widget = widget;
    }

    public State getState() {
        return state;
    }

    public boolean isAnimating() {
        // A pending drag that has not moved yet does not count as animating.
        return state != State.NoScrolling && state != State.PreManualScrolling;
    }

    public PageKind getTargetKind() {
        return target;
    }

    public int getProgress() {
        // Progress as a percentage, 0 to 100.
        return Math.round(progress * 100);
    }

    /** The page a turn towards the point shows: a drag to the left turns forward, a tap left of the middle back. */
    public PageKind kindAt(int x, int y) {
        if (state == State.PreManualScrolling || state == State.ManualScrolling) {
            return x < startX ? PageKind.next : PageKind.previous;
        }
        return x < widget.getWidth() / 2 ? PageKind.previous : PageKind.next;
    }

    public void reset() {
        // animator is cleared before cancel, so the onAnimationEnd that cancel triggers sees a
        // different animator and does nothing.
        final ValueAnimator running = animator;
        animator = null;
        if (running != null) {
            running.cancel();
        }
        state = State.NoScrolling;
        target = PageKind.current;
        progress = 0;
    }

    public void terminate() {
        reset();
    }

    public void startDrag(int x, int y) {
        reset();
        state = State.PreManualScrolling;
        startX = x;
    }

    public void scrollTo(int x, int y) {
        if (state != State.PreManualScrolling && state != State.ManualScrolling) {
            startDrag(x, y);
        }
        // The target follows whichever side of startX the finger is on now, so dragging back
        // across it switches direction.
        target = kindAt(x, y);
        state = State.ManualScrolling;
        // Progress is the drag distance as a share of the width: a 270 px drag on a 1080 px view
        // gives 0.25. The max of 1 avoids dividing by a zero width before layout.
        progress = Math.min(1f, Math.abs(x - startX) / (float) Math.max(1, widget.getWidth()));
    }

    /** Ends a drag there: the turn completes when it went a fifth of the way, else goes back. */
    public void animateTap(int x, int y) {
        if (state == State.ManualScrolling) {
            animate(progress > 0.2f);
        } else {
            // A tap, or a release without movement, animates fully to the page on that side.
            startAnimation(kindAt(x, y), x, y);
        }
    }

    public void startAnimation(PageKind kind, Integer x, Integer y) {
        // Starts from progress 0, whatever turn was under way.
        reset();
        target = kind;
        animate(true);
    }

    private void animate(boolean forward) {
        state = forward ? State.AnimatedScrollingForward : State.AnimatedScrollingBackward;
        final ValueAnimator animation = ValueAnimator.ofFloat(progress, forward ? 1f : 0f);
        // The duration scales with the remaining distance, 300 ms for a full turn: from 0.25,
        // finishing forward takes 225 ms and going back takes 75 ms, with a minimum of 1 ms.
        animation.setDuration(Math.max(1, Math.round(300 * Math.abs((forward ? 1 : 0) - progress))));
        animation.addUpdateListener(a -> {
            if (animator == a) {
                progress = (Float) a.getAnimatedValue();
                widget.repaint();
            }
        });
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (animator != a) {
                    return;
                }
                animator = null;
                if (forward) {
                    state = State.TerminatedScrollingForward;
                    // The target is kept, so the widget learns which page to turn to.
                    widget.onPageTurnedAsync(target);
                } else {
                    state = State.TerminatedScrollingBackward;
                    // reset sets the state back to NoScrolling, so TerminatedScrollingBackward is
                    // seen only inside this callback.
                    reset();
                }
                widget.repaint();
            }
        });
        animator = animation;
        animation.start();
    }

    /** Paints the page shown and the one turned to, each shifted by the turn. */
    public void draw(Canvas canvas) {
        final int width = widget.getWidth();
        final int shift = Math.round(progress * width);
        final BitmapManager bitmaps = widget.getBitmapManager();
        // Turning to next moves the current page left and brings the next page in from the right;
        // turning to previous does the opposite. At progress 0.5 on a width of 1000, the current
        // page sits at -500 and the next page at 500.
        final int current = target == PageKind.previous ? shift : -shift;
        final int other = target == PageKind.previous ? shift - width : width - shift;
        bitmaps.draw(widget.getPageRenderer(PageKind.current), canvas, current, 0, widget.bitmapPaint);
        if (target != PageKind.current) {
            bitmaps.draw(widget.getPageRenderer(target), canvas, other, 0, widget.bitmapPaint);
        }
    }
}
