package f.b.l.p.a;

import android.graphics.Point;

import org.zenvovel.text.widget.TextWidget;

import app.widget.touch.TouchHandler;
import reader.core.animation.AnimationProvider;
import reader.core.text.region.BookmarkLayoutElement;
import reader.core.text.view.TextHit;
import reader.core.text.widget.PageElement;

/**
 * The text widget's touches: a drag turns the page with the finger, a long press selects a word
 * and dragging on moves the selection's end, a tap goes to what was tapped (handleTap), a double tap
 * selects a word.
 */
public class TextTouchHandler extends TouchHandler {
    public final TextWidget widget;
    private boolean selecting;

    public TextTouchHandler(TextWidget widget) {
        super(widget);
        this.widget = widget;
    }

    public TextWidget getTextWidget() {
        return widget;
    }

    /** Whether double taps are told from single ones. */
    public boolean detectsDoubleTaps() {
        return true;
    }

    /** A single tap: true when a bookmark, link or the selection took it. */
    public boolean handleTap(Point point) {
        final TextHit hit = widget.getElementAt(point);
        if (hit == null) {
            return false;
        }
        if (hit.element instanceof BookmarkLayoutElement) {
            return widget.dispatchBookmarkClick(((BookmarkLayoutElement) hit.element).bookmark);
        }
        for (PageElement element : widget.findElements(hit.element.getClass())) {
            if (element.accepts(hit.element)) {
                element.apply(hit.element, point);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onPressStart(Point p) {
        selecting = false;
        return true;
    }

    @Override
    public boolean onDragAt(Point p) {
        if (widget.getAnimationProvider().getState() == AnimationProvider.State.NoScrolling) {
            widget.dragTo(p);
        }
        widget.scrollManuallyTo(p);
        return true;
    }

    @Override
    public boolean onScrollDrag(Point p) {
        if (selecting && widget.selectWordAt(p)) {
            widget.refreshSelection();
        }
        return true;
    }

    @Override
    public boolean onTouchUp(Point p) {
        final AnimationProvider.State state = widget.getAnimationProvider().getState();
        if (state == AnimationProvider.State.ManualScrolling || state == AnimationProvider.State.PreManualScrolling) {
            widget.animateTapTo(p);
        }
        return true;
    }

    @Override
    public boolean onPressRelease(Point p) {
        return handleTap(p);
    }

    @Override
    public boolean onDragRelease(Point p) {
        widget.stopScrollTask();
        widget.onStopSelection();
        widget.notifySelectionChanged();
        return true;
    }

    @Override
    public boolean onTouchCancelled() {
        widget.stopScrollTask();
        widget.getAnimationProvider().reset();
        widget.repaint();
        return true;
    }

    /** A long press selects the word there; with no word there it shows the navigation panel. */
    @Override
    public boolean isLongPressAt(Point p) {
        widget.clearSelection();
        selecting = widget.selectAt(p);
        if (!selecting) {
            widget.showNavigation();
        }
        return selecting;
    }

    @Override
    public boolean isDoubleTapEnabled() {
        return detectsDoubleTaps();
    }

    @Override
    public boolean onDoubleTapAt(Point p) {
        widget.onTap(p);
        return true;
    }
}
