/*
 * Draws the strip at the bottom of the text widget. It paints the background and the text in the
 * widget's colour profile and puts the page count at the right, then a subclass draws in the width
 * that remains. The task field repaints the widget and is the unit handed to a scheduler.
 * Indicator caches chapter starts as fractions of the book, worked out lazily from the widget's
 * page numbers.
 */
package reader.core.text.widget.footer;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.zenvovel.text.widget.TextWidget;

import java.util.ArrayList;
import java.util.List;

import reader.core.pages.PageNumber;
import reader.core.pages.PageNumbers;
import reader.core.paint.PageViewState;

/**
 * The line under the page. Its task repaints it (the scheduler runs it now and then); its
 * indicator keeps where the chapters start, found again after reset().
 */
public abstract class Footer {
    public final TextWidget widget;
    public final Runnable task;
    public final Indicator indicator = new Indicator();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** The chapters' first pages as parts (0 to 1) of the book. */
    public final class Indicator {
        /**
         * Null until worked out; reset() sets it back so that the next marks() call works it out
         * again.
         */
        private List<Float> marks;

        public void reset() {
            marks = null;
        }

        public List<Float> marks(int total) {
            // Nothing is cached while total is 0 or the page numbers are not ready, so a later
            // call tries again.
            if (marks == null && total > 0) {
                final List<Float> found = new ArrayList<>();
                final PageNumbers numbers = widget.getPageNumbers();
                if (numbers != null) {
                    for (Integer page : widget.getPageNumberMap(numbers).values()) {
                        // Pages count from 1: in a book of 200 pages, a chapter on page 51 sits at
                        // 50 / 200 = 0.25.
                        found.add((page - 1) / (float) total);
                    }
                    marks = found;
                }
            }
            // While the marks are unknown, a new empty list is returned each time.
            return marks != null ? marks : new ArrayList<>();
        }
    }

    public Footer(TextWidget widget) {
        this.widget = widget;
        this.task = widget::repaint;
    }

    public int height() {
        // 24 dp in pixels: 72 px at density 3.
        return Math.round(24 * widget.getResources().getDisplayMetrics().density);
    }

    /** Paints the footer across the bottom of the view. */
    public void draw(Canvas canvas) {
        final int top = widget.getHeight() - height();
        // The OR sets the alpha byte to 0xFF, so the strip is opaque whatever alpha the profile
        // holds.
        paint.setColor((int) widget.getColorProfile().backgroundColor.getValue() | 0xFF000000);
        canvas.drawRect(0, top, widget.getWidth(), widget.getHeight(), paint);
        paint.setColor((int) widget.getColorProfile().textColor.getValue() | 0xFF000000);
        paint.setTextSize(height() / 2f);
        final PageViewState state = widget.getPagePosition();
        final String pages = state.page + " / " + state.total;
        // Text is half the strip's height and the baseline sits at 70 percent: a 72 px strip gets
        // 36 px text with its baseline 50.4 px below the top.
        final float baseline = top + height() * 0.7f;
        final int margin = height() / 2;
        canvas.drawText(pages, widget.getWidth() - margin - paint.measureText(pages), baseline, paint);
        // The subclass gets the width between the two margins less the width of the page count.
        draw(canvas, top, margin, widget.getWidth() - 2 * margin - paint.measureText(pages), baseline, state);
    }

    /** Paints the rest of the footer from left, width pixels wide. */
    public abstract void draw(Canvas canvas, int top, int left, float width, float baseline, PageViewState state);
}
