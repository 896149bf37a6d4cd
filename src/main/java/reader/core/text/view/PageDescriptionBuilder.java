/*
 * Holds a page and a range, and reads that range's text through TextPage.text with no word limit.
 * setRange must be called before getText, since a null start cannot be read.
 */
package reader.core.text.view;

import app.textcache.Position;

/** The text of a page, as a screen reader reads it. */
public final class PageDescriptionBuilder {
    public final TextPage page;
    public Position start, end;

    public PageDescriptionBuilder(TextPage page) {
        this.page = page;
    }

    public PageDescriptionBuilder setRange(TextPosition start, TextPosition end) {
        this.start = start;
        this.end = end;
        return this;
    }

    /** The words from the start to the end. */
    public String getText() {
        return TextPage.text(page.getBookIndex(), start, end, Integer.MAX_VALUE).getText();
    }
}
