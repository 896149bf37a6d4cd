/*
 * Pairs a bookmark with the BookmarkInfo whose colours paint it; both fields are fixed at
 * construction.
 */
package reader.core.text.widget;

import reader.core.book.Bookmark;
import reader.core.book.BookmarkInfo;

/** A bookmark highlighted on a page, in the colours of its style. */
public final class BookmarkElement {
    public final Bookmark bookmark;
    public final BookmarkInfo info;

    public BookmarkElement(Bookmark bookmark, BookmarkInfo info) {
        this.bookmark = bookmark;
        this.info = info;
    }
}
