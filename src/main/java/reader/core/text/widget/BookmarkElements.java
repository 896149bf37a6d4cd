/*
 * Rebuilds a bookmark's range on the page from its start position and the number of words in its
 * stored text.
 */
package reader.core.text.widget;

import reader.core.book.Bookmark;
import reader.core.text.view.TextPage;

public final class BookmarkElements {
    /** Finds the bookmark's range in the page's model again: from its start, as many words as its text has. */
    public static void attach(Bookmark bookmark, TextPage page) {
        final String text = bookmark.getText().trim();
        // Words are counted on runs of whitespace after trimming: "  to be " gives 2, and blank
        // text still counts as one word.
        final int words = text.isEmpty() ? 1 : text.split("\\s+").length;
        bookmark.element = TextPage.text(page.getBookIndex(), bookmark.start, null, words);
    }
}
