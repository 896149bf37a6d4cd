package app.view.style;

import app.core.region.layout.LayoutTarget;
import app.core.textcache.style.StyleParams;
import app.core.textcache.style.StyleSet;
import app.reader.style.StyleBool;
import app.textcache.Alignment;
import app.textcache.Length;

/**
 * The reader's style for a paragraph kind or inline mark: what it sets, the rest inherited. Each
 * resolve method gives the level's value from the parent's (when the style leaves it) or from its
 * own length (em of the level's font size, % of the parent's size for the font, of the width
 * otherwise).
 */
public final class NgStyle {
    public final String name;
    public LayoutTarget.Value<String> fontFamily = () -> "";
    public int depth;
    public StyleBool bold = StyleBool.UNDEFINED, italic = StyleBool.UNDEFINED, struckThrough = StyleBool.UNDEFINED,
            underlined = StyleBool.UNDEFINED, absolute = StyleBool.UNDEFINED;
    public Alignment alignment = Alignment.UNDEFINED;
    public Length fontSize, spaceBefore, spaceAfter, leftIndent, rightIndent, shift, firstLineIndent;

    public NgStyle(String name) {
        this.name = name;
    }

    private static int resolve(Length length, StyleParams params, int parent, int base, int prop) {
        return length != null ? StyleSet.resolveLength(length, params, base, prop, null) : parent;
    }

    public int resolveFontSize(StyleParams params, int parent) {
        return resolve(fontSize, params, parent, parent, 7);
    }

    public int resolveSpaceBefore(StyleParams params, int parent, int base) {
        return resolve(spaceBefore, params, parent, base, 2);
    }

    public int resolveSpaceAfter(StyleParams params, int parent, int base) {
        return resolve(spaceAfter, params, parent, base, 3);
    }

    public int resolveRightInset(StyleParams params, int parent, int base) {
        return resolve(rightIndent, params, parent, base, 6);
    }

    public int resolveLeftInset(StyleParams params, int parent, int base) {
        return resolve(leftIndent, params, parent, base, 5);
    }

    public int resolveBaselineShift(StyleParams params, int parent, int base) {
        return resolve(shift, params, parent, base, 8);
    }

    public int resolveFirstLineIndent(StyleParams params, int parent, int base) {
        return resolve(firstLineIndent, params, parent, base, 4);
    }

    /** The reader's styles set nothing read through getMaxWidth and getOffset. */
    public int applyMaxWidth(StyleParams params, int parent, int base) {
        return parent;
    }

    public int applyOffset(StyleParams params, int parent, int base) {
        return parent;
    }
}
