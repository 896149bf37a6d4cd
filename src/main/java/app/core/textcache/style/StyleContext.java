/*
 * Node of a style chain: each level points at its parent and carries StyleFlags. Subclasses answer
 * the size, colour, font and decoration queries, resolving sizes against StyleParams and colours
 * against a LayoutTarget.
 */
package app.core.textcache.style;

import java.util.List;

import app.core.region.layout.LayoutTarget;
import app.reader.style.FontFamily;
import app.textcache.Alignment;

/**
 * One level of a style chain: the root (its own parent), the style of a paragraph kind or inline
 * mark, or a style a book gives. What the page reads of it, in pixels:
 * getFontSize the font size; getLeftInset, getRightInset the paragraph's indents;
 * getSpaceBefore the space before it, getSpaceAfter the space after; getFirstLineIndent the first line's
 * indent; getBaselineShift how far the baseline rises; getAlignment; getFontFamilies the font families, in
 * order of preference; getTextColor the text colour; isBold bold, isItalic italic,
 * isUnderlined underlined, isStruckThrough struck through.
 */
public abstract class StyleContext {
    public final StyleContext parent;
    /**
     * By its mode, decides whether the colour comes from the parent or from the target.
     */
    public final StyleFlags flags;

    public StyleContext(StyleContext parent, StyleFlags flags) {
        // A null parent makes the context its own parent, so parent is never null; a walk up the
        // chain ends when parent == this, not at null.
        this.parent = parent != null ? parent : this;
        this.flags = flags;
    }

    /** The colour a style whose flags ask for the target's own takes: the link colour. */
    public static long resolveStart(LayoutTarget target, boolean end) {
        // end is not read: the result is target.linkColor for either value.
        return target.linkColor;
    }

    public abstract boolean isAbsolute();
    public abstract long getTextColor(LayoutTarget target, boolean end);
    public abstract Alignment getAlignment();
    public abstract int getFirstLineIndent(StyleParams params);
    public abstract List<FontFamily> getFontFamilies();
    public abstract int getFontSize(StyleParams params);
    public abstract int getSpaceBefore(StyleParams params);
    public abstract int getMaxWidth(StyleParams params);
    public abstract int getLineCount();
    public abstract int getSpaceAfter(StyleParams params);
    public abstract int getOffset(StyleParams params);
    public abstract int getRightInset(StyleParams params);
    public abstract int getLeftInset(StyleParams params);
    public abstract int getBaselineShift(StyleParams params);
    public abstract boolean isBold();
    public abstract boolean isInline();
    public abstract boolean isItalic();
    public abstract boolean isStruckThrough();
    public abstract boolean isUnderlined();
}
