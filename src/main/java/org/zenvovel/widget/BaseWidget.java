/*
 * Base view for showing a book page by page. It owns the page-turn animation and the page bitmaps,
 * sends every touch to a gesture detector and tap handler created on first use, and draws a
 * pressed-point overlay and a busy indicator over the page. Subclasses supply the page position,
 * renderers, tap handling and lifecycle hooks; the empty methods are hooks to override.
 * onPageShown compares the drawn page with the last one, so onPageTurned fires once per change.
 * getColorProfile reloads the profile only when the configured name changes.
 */
package org.zenvovel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.widget.highlight.NavigationButtons;
import app.widget.info.InfoBanner;
import app.widget.touch.TouchHandler;
import reader.core.animation.AnimationProvider;
import reader.core.animation.BitmapManager;
import reader.core.pages.PageNumbers;
import reader.core.paint.PageViewState;
import reader.core.paint.PaintContext;
import reader.core.paint.settings.ColorProfile;
import reader.core.paint.settings.LayoutSettings;
import reader.core.paint.settings.LayoutTarget;
import reader.core.text.widget.footer.Footer;
import reader.core.util.PageKind;

/**
 * A view that shows a book page by page: page pictures, the page turn, the footer, touches handed
 * to its tap handler, and the overlays (navigation panel, info banner) of its parent.
 */
public abstract class BaseWidget extends View {
    /**
     * Bitmap filtering smooths the page pictures when they are drawn shifted or scaled.
     */
    public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /** The id of the view the info banner is shown above, or null for the bottom of the parent. */
    public Integer infoAnchorId;

    private final AnimationProvider animationProvider = new AnimationProvider(this);
    private final BitmapManager bitmapManager = new BitmapManager();
    private GestureDetector gestureDetector;
    private TouchHandler tapHandler;
    private ColorProfile colorProfile;
    /**
     * The point shown as pressed until clearPress; null means no press overlay.
     */
    private Point pressPoint;
    /**
     * Count of outstanding showProgress calls; the indicator shows while it is above 0.
     */
    private int progress;
    /**
     * The last page and total passed to onPageTurned; both start at 0.
     */
    private int shownPage, shownTotal;

    public BaseWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Redraws the view soon, from any thread. */
    public void repaint() {
        // postInvalidate, unlike invalidate, may be called off the UI thread.
        postInvalidate();
    }

    public AnimationProvider getAnimationProvider() {
        return animationProvider;
    }

    public BitmapManager getBitmapManager() {
        return bitmapManager;
    }

    public boolean isScrollbarShown() {
        return isVerticalScrollBarEnabled();
    }

    /** Paints the footer, if the page mode has one. */
    public boolean drawFooter(Canvas canvas, AnimationProvider animation) {
        // getFooter returns null in this class, so a footer is drawn only by subclasses that
        // override it.
        final Footer footer = getFooter();
        if (footer == null) {
            return false;
        }
        footer.draw(canvas);
        return true;
    }

    public PaintContext createPaintContext() {
        return new PaintContext(getColorProfile());
    }

    /** The text area within the margins, on the profile's background. */
    public LayoutTarget getLayoutTarget() {
        final LayoutSettings settings = LayoutSettings.get(getContext());
        // The right and bottom edges are the view width and the main area height minus the
        // margins; a width of 1080 with 40 margins gives a text area from 40 to 1040. The alpha
        // bits are forced to 0xFF, so the background is always opaque.
        return new LayoutTarget(new LayoutTarget.Info(settings.leftMargin.getValue(), settings.topMargin.getValue(),
                getWidth() - settings.rightMargin.getValue(), getMainAreaHeight() - settings.bottomMargin.getValue()),
                (int) getColorProfile().backgroundColor.getValue() | 0xFF000000);
    }

    /** The colour profile the config names. */
    public ColorProfile getColorProfile() {
        final String name = ColorProfile.current(getContext()).getValue();
        // Cached by name; a changed config name loads the new profile on the next call.
        if (colorProfile == null || !colorProfile.name.equals(name)) {
            colorProfile = ColorProfile.get(getContext(), name);
        }
        return colorProfile;
    }

    /** The user starts something new: the panels of what was shown before go. */
    public void startInteraction() {
        hideNavigation();
        hideInfo();
    }

    public void endInteraction() {
        clearPress();
    }

    public void hideNavigation() {
        NavigationButtons.hideButtons(this);
    }

    public void hideInfo() {
        InfoBanner.showInfo(this, null, null);
    }

    /** A page was drawn: when it is another page than the last one drawn, the page turned. */
    public void onPageShown() {
        final PageViewState state = getPagePosition();
        // Comparing the total as well means that a change in page count also counts as a turn.
        if (state.page != shownPage || state.total != shownTotal) {
            shownPage = state.page;
            shownTotal = state.total;
            onPageTurned();
        }
    }

    public void notifySelectionChanged() {
        onTextSelected();
    }

    public void onDestroy() {
        animationProvider.reset();
    }

    public void showProgress() {
        // Counted, so nested show and hide pairs keep the indicator until the last hide.
        progress++;
        repaint();
    }

    public void hideProgress() {
        // Never drops below 0: show, hide, hide, show leaves 1, so an extra hide cannot cancel a
        // later show.
        progress = Math.max(0, progress - 1);
        repaint();
    }

    public void showPress(Point point) {
        pressPoint = point;
        repaint();
    }

    public void clearPress() {
        // Repaints only when a press was actually shown.
        if (pressPoint != null) {
            pressPoint = null;
            repaint();
        }
    }

    @Override
    public void onDrawForeground(Canvas canvas) {
        super.onDrawForeground(canvas);
        if (pressPoint != null) {
            drawTapArea(canvas, pressPoint, false);
        }
        if (progress > 0) {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // A new Paint is made on each draw, in the profile's cursor colour.
            paint.setColor((int) getColorProfile().cursorColor.getValue());
            // A dot with a radius of 6 dp, centred three radii in from the top-right corner; at
            // density 2 the radius is 12 px and the centre is 36 px from the right and top.
            final float r = getResources().getDisplayMetrics().density * 6;
            canvas.drawCircle(getWidth() - 3 * r, 3 * r, r, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (tapHandler == null) {
            // Created on the first touch rather than in the constructor; the same handler also
            // listens to the gesture detector.
            tapHandler = createTapHandler();
            gestureDetector = new GestureDetector(getContext(), tapHandler);
            gestureDetector.setIsLongpressEnabled(true);
        }
        // Every event goes to both the detector and the handler and is always consumed, so parent
        // views never receive it.
        gestureDetector.onTouchEvent(event);
        tapHandler.handleTouch(event);
        return true;
    }

    @Override
    public void onDetachedFromWindow() {
        // Leaving the window stops the subclass's work before the view detaches.
        onStop();
        super.onDetachedFromWindow();
    }

    /** The page shown (1-based) and the page count. */
    public abstract PageViewState getPagePosition();

    public int getMainAreaHeight() {
        // Overridable; getLayoutTarget subtracts the bottom margin from this height.
        return getHeight();
    }

    public Footer getFooter() {
        return null;
    }

    public abstract void onTap(Point point);

    public abstract PageNumbers getPageNumbers();

    public abstract void onStop();

    /**
     * AnimationProvider.draw asks for the current page's renderer and the target page's renderer.
     */
    public abstract BitmapManager.PageRenderer getPageRenderer(PageKind kind);

    /**
     * Called by AnimationProvider when a forward turn animation ends, with the kind of page turned
     * to.
     */
    public abstract void onPageTurnedAsync(PageKind kind);

    public abstract void onStopSelection();

    /**
     * Called once, on the first touch event.
     */
    public abstract TouchHandler createTapHandler();

    /**
     * The hooks from here on do nothing in this class; the pressed point is drawn with isUndoArea
     * false.
     */
    public void drawTapArea(Canvas canvas, Point point, boolean isUndoArea) {
    }

    public void showNavigation() {
    }

    public void updateStyle() {
    }

    public void onPageTurned() {
    }

    public void showInfo(String text) {
    }

    public void showToast(String text) {
    }

    public void onTextSelected() {
    }
}
