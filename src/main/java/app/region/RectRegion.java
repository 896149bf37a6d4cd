package app.region;

import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Rects are kept in top-to-bottom order, which addRect, coalesce and draw rely on.
 */
public final class RectRegion implements Region {

  public final LinkedList<Rect> rects = new LinkedList<Rect>();

  public RectRegion(Collection<Rect> rects) {
    for (Rect rect : rects) {
      addRect(rect);
    }
    // Runs once after all adds so that neighbours can be merged or bridged.
    coalesce();
  }

  @Override
  public List<Rect> getRects() {
    // The list is copied, but it holds the same Rect instances.
    return new ArrayList<Rect>(rects);
  }

  @Override
  public boolean isOutside(int x, int y) {
    for (Rect r : rects) {
      // The point is outside once any rect lies wholly above it, or starts above it and ends left
      // of it.
      if (r.bottom < y || (r.top < y && r.right < x)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public int distanceTo(int x, int y) {
    int distance = Integer.MAX_VALUE;
    for (Rect r : rects) {
      int dx = 0;
      if (r.left > x) dx = r.left - x;
      else if (r.right < x) dx = x - r.right;
      int dy = 0;
      if (r.top > y) dy = r.top - y;
      else if (r.bottom < y) dy = y - r.bottom;
      // This is the larger of the horizontal and vertical gaps. For rect (0,0,10,10) and point
      // (13,14) it is 4. An empty region gives Integer.MAX_VALUE.
      distance = Math.min(distance, Math.max(dx, dy));
      if (distance == 0) break;
    }
    return distance;
  }

  @Override
  public void draw(Canvas c, RegionPainter p, int style) {
    // Bit 1 paints the foreground and bit 2 the background.
    if (style == 0) return;
    // Works on a copy so that grouped rects can be removed.
    List<Rect> rects = new LinkedList<Rect>(this.rects);
    while (!rects.isEmpty()) {
      // Process a set of colinear rects, in top-down order.
      LinkedList<Rect> group = new LinkedList<Rect>();
      Rect previous = null;
      for (Iterator<Rect> i = rects.iterator(); i.hasNext();) {
        Rect r = i.next();
        // A group is a run of consecutive rects that overlap horizontally (touching edges count).
        // The first rect always joins, so a group is never empty.
        if (previous == null) {
          // This is the first rect; continue.
        } else if (previous.left <= r.right && r.left <= previous.right) {
          // This rect is colinear with the previous one; continue.
        } else {
          // This rect is not colinear; finish.
          break;
        }
        i.remove();
        group.add(r);
        previous = r;
      }

      // Determine the outline of this set of rects.
      LinkedList<Integer> outlineXs = new LinkedList<Integer>();
      LinkedList<Integer> outlineYs = new LinkedList<Integer>();

      // 1. Trace the right side of the rects, top to bottom.
      ListIterator<Rect> it = group.listIterator();
      Rect current = it.next();
      // The right and bottom sides sit 2 px outside the rects, the left side 2 px inside, and the
      // top on the rect's top.
      int rightX = current.right + 2;
      outlineXs.add(rightX);
      outlineYs.add(current.top);
      while (it.hasNext()) {
        current = it.next();
        {
          int x = current.right + 2;
          if (x != rightX) {
            int y = current.top;
            // A narrowing step drops 2 px below the join so the wider rect above keeps its margin.
            // A right edge of 20 over one of 10, joined at 50, gives (22,52) then (12,52).
            if (x < rightX) y += 2;
            outlineXs.add(rightX);
            outlineYs.add(y);
            outlineXs.add(x);
            outlineYs.add(y);
            rightX = x;
          }
        }
      }
      // Insert the bottom right corner.
      outlineXs.add(rightX);
      outlineYs.add(current.bottom + 2);

      // 2. Trace the left side of the rects, bottom to top.
      current = it.previous();
      int leftX = current.left - 2;
      outlineXs.add(leftX);
      outlineYs.add(current.bottom + 2);
      while (it.hasPrevious()) {
        current = it.previous();
        {
          int x = current.left - 2;
          if (x != leftX) {
            int y = current.bottom;
            // Mirrors the right side: when the rect above is wider, the step sits 2 px below the
            // join.
            if (x < leftX) y += 2;
            outlineXs.add(leftX);
            outlineYs.add(y);
            outlineXs.add(x);
            outlineYs.add(y);
            leftX = x;
          }
        }
      }
      // Insert the top left corner.
      outlineXs.add(leftX);
      outlineYs.add(current.top);

      // The painter receives parallel vertex arrays of equal length.
      int[] outlineXsArray = new int[outlineXs.size()];
      int[] outlineYsArray = new int[outlineYs.size()];
      int i = 0;
      for (int f : outlineXs) outlineXsArray[i++] = f;
      i = 0;
      for (int f : outlineYs) outlineYsArray[i++] = f;

      if ((style & 2) == 2) {
        // Paint the background.
        p.paintBackground(c, outlineXsArray, outlineYsArray);
      }
      if ((style & 1) == 1) {
        // Paint the foreground.
        p.paintForeground(c, outlineXsArray, outlineYsArray);
      }
    }
  }

  /**
   * Adds a rectangle to the set of rectangles in this region. Existing rects
   * that vertically overlap it are split at its top and bottom edges and
   * widened to cover it; the parts above the first and below the last
   * existing rect are added as new rects.
   */
  public final void addRect(Rect in) {
    if (rects.isEmpty()) {
      // Copied so that later splits never change the caller's Rect.
      rects.add(new Rect(in));
      return;
    }
    int top = in.top;
    int bottom = in.bottom;
    ListIterator<Rect> i = rects.listIterator();

    // 1. Find existing rects that vertically overlap |in|.
    while (i.hasNext()) {
      Rect current = i.next();
      // Find a rect that might intersect with the new one...
      if (current.bottom <= top) continue;
      // ...and that's not out of the current range.
      if (current.top >= bottom) break;

      // i.next() is a rect that intersects with |in|.
      if (current.top < top) {
        // Add a before rect.
        Rect before = new Rect(current);
        before.bottom = top;
        current.top = top;
        // Step back, insert the upper part ahead of current, then pass current again. For current
        // 0..100 and top 40 this gives 0..40 and 40..100.
        i.previous();
        i.add(before);
        i.next();
      }
      if (current.bottom > bottom) {
        // Add an after rect.
        Rect after = new Rect(current);
        after.top = bottom;
        current.bottom = bottom;
        // The next iteration meets this part with top == bottom and stops.
        i.add(after);
      }

      // Manipulate the overlapping rect to contain both.
      current.left = Math.min(current.left, in.left);
      current.right = Math.max(current.right, in.right);
    }

    // 2. Now add the unoverlapped portions of in before and after, if any.
    Rect first = rects.getFirst();
    if (top < first.top) {
      // If in lies wholly above the first rect, the piece ends at in's own bottom.
      int min = Math.min(bottom, first.top);
      Rect before = new Rect(in.left, top, in.right, min);
      rects.add(0, before);
    }
    Rect last = rects.getLast();
    if (bottom > last.bottom) {
      int max = Math.max(top, last.bottom);
      Rect after = new Rect(in.left, max, in.right, bottom);
      rects.add(after);
    }
  }

  public final void coalesce() {
    Rect last = null;
    for (ListIterator<Rect> i = rects.listIterator(); i.hasNext();) {
      Rect next = i.next();
      if (last != null) {
        // Consecutive rects with the same horizontal extent are merged.
        boolean incident = last.left == next.left && last.right == next.right;
        if (incident) {
          // Grow the previous one to encompass the current.
          last.bottom = next.bottom;
          i.remove();
          continue;
        }
        // Consecutive rects that overlap horizontally but leave a vertical
        // gap between them get a bridge region filling that gap.
        incident = last.bottom != next.top
            && next.left <= last.right
            && last.left <= next.right;
        if (incident) {
          // Insert a bridging region.
          i.previous();
          Rect bridge = new Rect(
              Math.max(last.left, next.left),
              last.bottom,
              Math.min(last.right, next.right),
              next.top);
          // The bridge covers only the horizontal overlap: 0..100 and 50..150 give 50..100.
          // previous/add/next leave it between last and next.
          i.add(bridge);
          i.next();
        }
      }
      last = next;
    }
  }
}
