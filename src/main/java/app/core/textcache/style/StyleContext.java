package app.core.textcache.style;

import java.util.List;

import app.core.region.layout.LayoutTarget;
import app.reader.style.FontFamily;
import app.textcache.Alignment;

/**
 * One level of a style chain: the root (its own parent), the style of a paragraph kind or inline
 * mark, or a style a book gives. What the page reads of it, in pixels:
 * getBaseWidth the font size; getLeftInset, getRightInset the paragraph's indents;
 * getBottomInset the space before it, getMinWidth the space after; getSpacing the first line's
 * indent; getTopInset how far the baseline rises; getAlignment; getFontFamilies the font families, in
 * order of preference; getStartPosition the text colour; isFillWidth bold, isWrapping italic,
 * isFillHeight underlined, isOverflowHidden struck through.
 */
public abstract class StyleContext {
    public final StyleContext parent;
    public final StyleFlags flags;

    public StyleContext(StyleContext parent, StyleFlags flags) {
        this.parent = parent != null ? parent : this;
        this.flags = flags;
    }

    /** The colour a style whose flags ask for the target's own takes: the link colour. */
    public static long resolveStart(LayoutTarget target, boolean end) {
        return target.linkColor;
    }

    public abstract boolean isAbsolute();
    public abstract long getStartPosition(LayoutTarget target, boolean end);
    public abstract Alignment getAlignment();
    public abstract int getSpacing(StyleParams params);
    public abstract List<FontFamily> getFontFamilies();
    public abstract int getBaseWidth(StyleParams params);
    public abstract int getBottomInset(StyleParams params);
    public abstract int getMaxWidth(StyleParams params);
    public abstract int getLineCount();
    public abstract int getMinWidth(StyleParams params);
    public abstract int getOffset(StyleParams params);
    public abstract int getRightInset(StyleParams params);
    public abstract int getLeftInset(StyleParams params);
    public abstract int getTopInset(StyleParams params);
    public abstract boolean isFillWidth();
    public abstract boolean isInline();
    public abstract boolean isWrapping();
    public abstract boolean isOverflowHidden();
    public abstract boolean isFillHeight();
}
