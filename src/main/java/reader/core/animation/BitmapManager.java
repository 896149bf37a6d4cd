/*
 * Caches up to four page pictures at the view's size, each under the key its renderer gives, and
 * draws them. A lookup compares getKey with the kept keys: a hit is drawn as it is, and a miss
 * repaints the least recently used slot through render, reusing that slot's bitmap. Until setSize
 * gives a positive size, every lookup gives null and draw reports no page.
 */
package reader.core.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/** Keeps the pictures of the last few pages painted, each under the key of what it shows. */
public final class BitmapManager {
    public interface PageRenderer {
        /** Paints the page into the bitmap; gives its key, or null when there is no page. */
        String render(Bitmap bitmap);

        /** The key of the page as it would be painted now, or null when there is none. */
        String getKey();

        /** Paints the page straight onto a canvas. */
        void renderDirect(Canvas canvas);
    }

    /**
     * Parallel arrays: slot i holds a picture, the key it was painted for (null when empty) and
     * the clock tick of its last use.
     */
    private final Bitmap[] bitmaps = new Bitmap[4];
    private final String[] keys = new String[4];
    private final long[] used = new long[4];
    private long clock;
    private int width, height;

    /** A new size drops the pictures. */
    public synchronized void setSize(int width, int height) {
        if (width != this.width || height != this.height) {
            this.width = width;
            this.height = height;
            for (int i = 0; i < bitmaps.length; i++) {
                bitmaps[i] = null;
                keys[i] = null;
            }
        }
    }

    public synchronized void prepare(PageRenderer renderer) {
        bitmap(renderer);
    }

    /** Draws the page's picture at (x, y), painting it first when it is not kept; false with no page. */
    public synchronized boolean draw(PageRenderer renderer, Canvas canvas, int x, int y, Paint paint) {
        try {
            final Bitmap bitmap = bitmap(renderer);
            if (bitmap == null) {
                return false;
            }
            canvas.drawBitmap(bitmap, x, y, paint);
        } catch (OutOfMemoryError e) {
            canvas.save();
            canvas.translate(x, y);
            renderer.renderDirect(canvas);
            canvas.restore();
        }
        return true;
    }

    private Bitmap bitmap(PageRenderer renderer) {
        final String key = renderer.getKey();
        if (key == null || width <= 0 || height <= 0) {
            return null;
        }
        // The slot moves to any slot with a smaller tick, and ties keep the earlier one. Unused
        // slots have tick 0, so they fill first. Example: ticks 5, 0, 3, 7 pick slot 1.
        int slot = 0;
        for (int i = 0; i < keys.length; i++) {
            if (key.equals(keys[i])) {
                used[i] = ++clock;
                return bitmaps[i];
            }
            if (used[i] < used[slot]) {
                slot = i;
            }
        }
        if (bitmaps[slot] == null) {
            bitmaps[slot] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        // A null from render (no page) leaves the slot keyless, so later lookups miss it, while
        // its bitmap stays for reuse.
        keys[slot] = renderer.render(bitmaps[slot]);
        used[slot] = ++clock;
        return keys[slot] != null ? bitmaps[slot] : null;
    }
}
