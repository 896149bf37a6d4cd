/*
 * Abstract bridge between the text widget and whatever stores a book's reading state. Subclasses
 * supply the saved position, save the page shown, and keep and list bookmarks and their styles.
 * This class only holds the context and the book they share.
 */
package reader.core.text.widget;

import android.content.Context;

import java.util.List;
import java.util.function.Consumer;

import app.book.Book;
import app.textcache.Position;
import reader.core.book.Bookmark;
import reader.core.book.BookmarkInfo;

/** A book as the widget reads it: its saved place and the bookmarks kept for it. */
public abstract class BookModel {
    public final Context context;
    public final Book book;

    public BookModel(Context context, Book book) {
        this.context = context;
        this.book = book;
    }

    /** The saved place, or null. */
    public abstract Position getPosition();

    /** Saves the place of the page shown. */
    public abstract void setCurrentPage(Position position);

    public abstract List<Bookmark> getBookmarks();

    public abstract void addBookmark(Bookmark bookmark);

    public abstract void removeBookmark(Bookmark bookmark);

    /** The bookmark style new bookmarks get. */
    public abstract int getStyleId();

    /**
     * The style descriptions that bookmarks are paired with when painted, as in BookmarkElement.
     */
    public abstract List<BookmarkInfo> getBookmarkInfos();

    /** Hands the bookmarks to highlight to the callback, in batches. */
    public abstract void loadBookmarks(Consumer<List<Bookmark>> callback);
}
