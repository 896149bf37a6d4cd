package ru.quavilio.reader.book.base.reader;

import android.text.style.BackgroundColorSpan;

/**
 * A span showed in the reader view to highlight search result
 */
public class SearchHighlightSpan extends BackgroundColorSpan {
    /**
     * Simply constructor to build a SearchHighlightSpan.
     * @param color The background color of the span
     */
    public SearchHighlightSpan(int color) {
        // color is a packed ARGB int, passed to BackgroundColorSpan as is.
        super(color);
    }
}
