package org.vimgadgets.linebreak;

import java.text.BreakIterator;
import java.util.Locale;

/**
 * Stand-in for the native line-breaking library, over java.text.BreakIterator. Codes per char:
 * 0 a break must follow it, 1 a break may follow it, 2 no break may follow it.
 */
public final class LineBreaker {
    public final Locale locale;

    public LineBreaker(String lang) {
        locale = lang != null ? Locale.forLanguageTag(lang) : Locale.ROOT;
    }

    public void setLineBreaks(char[] data, int offset, int length, byte[] breaks) {
        final BreakIterator iterator = BreakIterator.getLineInstance(locale);
        iterator.setText(new String(data, offset, length));
        for (int i = 0; i < length; i++) {
            // Only '\n' gets code 0 here, whereas UAX #14 line breaking also forces a break after
            // CR and other line separators.
            breaks[i] = data[offset + i] == '\n' ? 0 : iterator.isBoundary(i + 1) ? (byte) 1 : 2;
        }
    }
}
