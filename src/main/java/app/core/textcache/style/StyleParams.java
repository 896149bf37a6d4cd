/*
 * Immutable pair of dpi and text width that sizes are resolved against, compared by value.
 */
package app.core.textcache.style;

/** What sizes are resolved against: the screen's dpi and the width of the text. */
public final class StyleParams {
    public final int dpi;
    public final int width;

    public StyleParams(int dpi, int width) {
        this.dpi = dpi;
        this.width = width;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StyleParams && ((StyleParams) o).dpi == dpi && ((StyleParams) o).width == width;
    }

    @Override
    public int hashCode() {
        // For dpi 320 and width 1080 this gives 320 * 31 + 1080 = 11000.
        return dpi * 31 + width;
    }
}
