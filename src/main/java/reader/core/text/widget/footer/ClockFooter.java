/*
 * Footer variant that fills the space left of the page count with the current time. The time is
 * formatted in the device's 12- or 24-hour setting and drawn at the given baseline on every
 * repaint.
 */
package reader.core.text.widget.footer;

import android.graphics.Canvas;
import android.text.format.DateFormat;

import org.zenvovel.text.widget.TextWidget;

import java.util.Date;

import reader.core.paint.PageViewState;

/** The time, and the page of the page count. */
public final class ClockFooter extends Footer {
    public ClockFooter(TextWidget widget) {
        super(widget);
    }

    @Override
    public void draw(Canvas canvas, int top, int left, float width, float baseline, PageViewState state) {
        canvas.drawText(DateFormat.getTimeFormat(widget.getContext()).format(new Date()), left, baseline, paint);
    }
}
