/*
 * Collects the boxes of bookmark highlights while a page is painted, and save writes them one per
 * line in Rect.flattenToString form to a per-book file in the cache folder, replacing its
 * contents. drawBookmarks reads that file back and paints the same boxes. The two meet only
 * through the file that file(context, bookId) names.
 */
package reader.core.paint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.region.RectRegion;
import app.region.RegionPainter;

/**
 * The bookmark highlights painted on a page, kept per book in a file of the cache folder, so that
 * the page can show them even when its picture cannot be made.
 */
public final class PageCache {
    public final List<Rect> bookmarkRects = new ArrayList<>();

    private static File file(Context context, long bookId) {
        return new File(context.getCacheDir(), "page-" + bookId);
    }

    public void save(Context context, long bookId) {
        final StringBuilder text = new StringBuilder();
        for (Rect rect : bookmarkRects) {
            text.append(rect.flattenToString()).append('\n');
        }
        try {
            Files.write(file(context, bookId).toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void drawBookmarks(Context context, long bookId, Canvas canvas, RegionPainter painter) {
        final List<Rect> rects = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(file(context, bookId).toPath(), StandardCharsets.UTF_8)) {
                // Lines that do not parse as a rectangle are skipped.
                final Rect rect = Rect.unflattenFromString(line);
                if (rect != null) {
                    rects.add(rect);
                }
            }
        } catch (Exception e) {
            // A missing or unreadable file paints nothing.
            return;
        }
        if (!rects.isEmpty()) {
            new RectRegion(rects).draw(canvas, painter, 2);
        }
    }
}
