package app.widget.highlight;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import app.util.DisplayInfo;
import app.util.NumberChecks;

import org.zenvovel.widget.BaseWidget;

public abstract class DirectionMarker {
	public static final Paint paint = new Paint();

	/**
	 * Draws a vertical bar with a disc at its top or bottom end, shifted halfWidth + 1 px left for
	 * top and right otherwise. Example: dpi 480 gives halfWidth = 4, a bar 9 px wide reaching 60 px
	 * above and below the marker, and a disc radius of 24.
	 */
	public static void drawMarker(BaseWidget widget, Canvas canvas, Point marker, boolean top) {
		final long color = widget.getColorProfile().cursorColor.getValue();
		if (!NumberChecks.isValidColor(color)) {
			return;
		}
		paint.setColor(Color.rgb(NumberChecks.red(color), NumberChecks.green(color), NumberChecks.blue(color)));
		final int dpi = DisplayInfo.get(widget.getContext()).dpi();
		// Below 120 dpi, halfWidth is 0: the bar is 1 px wide and the disc radius is 0.
		final int halfWidth = dpi / 120;

		final int x = top ? marker.x - halfWidth - 1 : marker.x + halfWidth + 1;

		canvas.drawRect(
				x - halfWidth, marker.y - dpi / 8,
				x + halfWidth + 1, marker.y + dpi / 8 + 1,
				paint
		);
		if (top) {
			canvas.drawCircle(x, marker.y - dpi / 8, halfWidth * 6, paint);
		} else {
			canvas.drawCircle(x, marker.y + dpi / 8, halfWidth * 6, paint);
		}
	}
}
