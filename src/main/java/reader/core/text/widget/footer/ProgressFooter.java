/*
 * Draws a thin track across the footer, a thicker bar up to the current page, and a tall tick at
 * each chapter start the indicator knows.
 */
package reader.core.text.widget.footer;

import android.graphics.Canvas;

import org.zenvovel.text.widget.TextWidget;

import reader.core.paint.PageViewState;

/** A bar of how far the book is read, with a mark where each chapter starts, and the page count. */
public final class ProgressFooter extends Footer {
    public ProgressFooter(TextWidget widget) {
        super(widget);
    }

    @Override
    public void draw(Canvas canvas, int top, int left, float width, float baseline, PageViewState state) {
        final float y = top + height() / 2f;
        final float thin = height() / 12f;
        // The track stops half a footer height short of the space it was given.
        final float right = left + width - height() / 2f;
        canvas.drawRect(left, y - thin / 2, right, y + thin / 2, paint);
        if (state.total > 0) {
            // The filled length is page / total of the track: page 50 of 200 fills a quarter. The
            // check above keeps total from being zero here.
            canvas.drawRect(left, y - thin * 1.5f, left + (right - left) * state.page / state.total, y + thin * 1.5f, paint);
            for (float mark : indicator.marks(state.total)) {
                final float x = left + (right - left) * mark;
                canvas.drawRect(x - thin / 2, y - thin * 3, x + thin / 2, y + thin * 3, paint);
            }
        }
    }
}
