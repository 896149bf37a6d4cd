/*
 * Area of rectangles that tests points, measures distance and draws via a painter.
 */
package app.region;

import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.List;

public interface Region {

  List<Rect> getRects();

  boolean isOutside(int x, int y);

  int distanceTo(int x, int y);

  void draw(Canvas canvas, RegionPainter painter, int flags);
}
