/*
 * TextPage.paint appends each shown bookmark's boxes to pageCache.bookmarkRects, so each new
 * context starts with an empty list.
 */
package reader.core.paint;

import reader.core.paint.settings.ColorProfile;

/** What painting a page uses (the colour profile) and collects (the page's bookmark highlights). */
public final class PaintContext {
    public final ColorProfile profile;
    public final PageCache pageCache = new PageCache();

    public PaintContext(ColorProfile profile) {
        this.profile = profile;
    }
}
