/*
 * The hit that TextPage.elementAt gives in place of a plain word lying inside a bookmark's range.
 */
package reader.core.text.region;

import reader.core.book.Bookmark;

/** The highlight of a bookmark on the page. */
public final class BookmarkLayoutElement extends LayoutElement {
    public final Bookmark bookmark;

    public BookmarkLayoutElement(Bookmark bookmark) {
        this.bookmark = bookmark;
    }
}
