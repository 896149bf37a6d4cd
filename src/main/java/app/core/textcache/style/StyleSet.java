/*
 * Wraps one book-given TextStyle and turns its lengths into pixels. resolve reads the length
 * stored under a property key, and resolveLength converts it by unit against the inherited base
 * value, the screen dpi, the text width or the root font size.
 */
package app.core.textcache.style;

import app.textcache.Length;
import app.textcache.TextStyle;
import app.view.style.RootStyleResolver;

/**
 * A style a book gives (a TextStyle row). Its length keys, as CustomStyleResolver applies them:
 * 0 and 1 add to inherited values read by getMaxWidth and getOffset, 2 the space before
 * (getSpaceBefore), 3 the space after (getSpaceAfter); 4 first-line indent (getFirstLineIndent), 5 left
 * indent (getLeftInset), 6 right indent (getRightInset), 7 font size, 8 baseline shift
 * (getBaselineShift). Flag 9 alignment, 10 font families, 11 mask bits (1 bold, 2 italic, 4 underline,
 * 8 strike-through, 32/-128/64 same/larger/smaller font), 12 sub- or superscript, 13 direction
 * (17 inline), 14 colour.
 */
public final class StyleSet {
    public final TextStyle textStyle;

    public StyleSet(TextStyle textStyle) {
        this.textStyle = textStyle;
    }

    public int resolve(int prop, StyleParams params, int base, RootStyleResolver root) {
        return resolveLength(textStyle.getLength(prop), params, base, prop, root);
    }

    /**
     * Pixels and points by the screen's dpi; em and ex (in hundredths) of base, rem of the root's
     * font size; percent of base for the font size (7) and of the text width for the others.
     */
    public static int resolveLength(Length length, StyleParams params, int base, int prop, RootStyleResolver root) {
        // Integer arithmetic truncates: 12 points at 320 dpi give 12 * 320 / 72 = 53. 150 em
        // hundredths of a 40 px base give 60, and 100 ex hundredths give 20, half an em.
        switch (length.unit) {
            case POINT:
                return length.value * params.dpi / 72;
            case EM_100:
                return length.value * base / 100;
            case REM_100:
                return length.value * (root != null ? root.getFontSize(params) : base) / 100;
            case EX_100:
                return length.value * base / 200;
            case PERCENT:
                // 10 percent is 4 px of a 40 px font size for key 7, but 108 px of a 1080 px text
                // width for any other key.
                return length.value * (prop == 7 ? base : params.width) / 100;
            default:
                // Any other unit scales by dpi / 160, so 16 at 320 dpi gives 32.
                return length.value * params.dpi / 160;
        }
    }
}
