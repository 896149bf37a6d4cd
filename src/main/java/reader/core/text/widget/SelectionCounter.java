/*
 * Holds a start and an end, set by setRange, and counts the words between them in the page's
 * model.
 */
package reader.core.text.widget;

import app.textcache.Position;
import reader.core.text.view.TextPage;

/** Counts the words of a range of a page's model. */
public final class SelectionCounter {
    public final TextPage page;
    public Position start, end;

    public SelectionCounter(TextPage page) {
        this.page = page;
    }

    public void setRange(Position start, Position end) {
        this.start = start;
        this.end = end;
    }

    public int count() {
        final String text = TextPage.text(page.getBookIndex(), start, end, Integer.MAX_VALUE).getText();
        // Integer.MAX_VALUE lifts the word cap. The text is split on whitespace runs, and empty
        // text counts as zero words: "a  b" gives 2.
        return text.isEmpty() ? 0 : text.split("\\s+").length;
    }
}
