/*
 * Keeps a book's reading position and an in-memory set of bookmarks for a text widget. The
 * position is saved as a string option keyed by the book id and parsed back on read. Bookmarks are
 * stored encoded in a map sorted by id. getBookmarks returns the ordinary ones, while
 * loadBookmarks feeds the important ones to a processor in batches, and adding or removing an
 * important bookmark asks the widget to refresh. A set of seen keys is kept for callers to query.
 */
package app.reader.view;

import app.book.Book;
import app.config.ProviderConfigStore;
import app.config.StringOption;
import app.textcache.FixedPosition;
import app.textcache.Position;
import reader.core.book.Bookmark;
import reader.core.book.BookmarkInfo;
import reader.core.text.widget.BookModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Consumer;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.TextWidgetExt;

public class PositionStorage extends BookModel {
    public final TextWidgetExt widget;
    public final BookmarkInfo defaultEntry =
            new BookmarkInfo(1,
                    0L, "", 0xFF0000L, 0xFFL);

    /**
     * Next id for a bookmark added with id -1; ids start at 0 and count up per instance.
     */
    public volatile long idCounter = 0;
    /**
     * Sorted by id, so both bookmark listings come out in ascending id order; each value is the
     * string form from Bookmark.encode.
     */
    public final TreeMap<Long, String> bookmarksById =
            new TreeMap<>();
    public final HashSet<String> seenKeys =
            new HashSet<>();

    public PositionStorage(TextWidgetExt widget, Book book) {
        super(widget.getContext(), book);
        this.widget = widget;
    }

    public final StringOption readPosition() {
        return ProviderConfigStore.getInstance(context).stringOption("book-position", String.valueOf(book.getId()), "");
    }

    @Override
    public Position getPosition() {
        try {
            // The stored form is "x;y;z" as written by setCurrentPage. A missing part, an empty value or a
            // non-number makes this return null.
            final String[] numbers =
                    readPosition().getValue().split(";");
            // For example, a stored value of "12;3;0" gives paragraph 12, word 3, character 0.
            return
                    new FixedPosition(
                            Integer.parseInt(numbers[0]),
                            Integer.parseInt(numbers[1]),
                            Integer.parseInt(numbers[2]));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void setCurrentPage(Position pos) {
        // A null position leaves the stored value unchanged.
        if (pos != null) {
            readPosition().setValue(
                    pos.getParagraph() + ";" +
                    pos.getWord() + ";" +
                    pos.getCharacter());
        }
    }

    @Override
    public List<Bookmark> getBookmarks() {
        final ArrayList<Bookmark> result = new ArrayList<>();
        // Returns only entries that are not important; loadBookmarks handles the important ones.
        for (String encoded : bookmarksById.values()) {
            final Bookmark bookmark = Bookmark.decode(encoded);
            if (!bookmark.important) {
                result.add(bookmark);
            }
        }
        return result;
    }

    @Override
    public void removeBookmark(Bookmark bookmark) {
        // Removal is by id; the widget's refreshBookmarks is called only for important entries.
        bookmarksById.remove(bookmark.getId());
        if (bookmark.important) {
            widget.refreshBookmarks();
        }
    }

    @Override
    public void addBookmark(Bookmark bookmark) {
        if (bookmark.getId() == -1) {
            bookmark.setId(idCounter++);
        }
        // An id already in the map is overwritten, so adding a bookmark again replaces its stored
        // form.
        bookmarksById.put(bookmark.getId(), Bookmark.encode(bookmark));
        if (bookmark.important) {
            widget.refreshBookmarks();
        }
    }

    @Override
    public List<BookmarkInfo> getBookmarkInfos() {
        return Collections.singletonList(defaultEntry);
    }

    @Override
    public int getStyleId() {
        return 1;
    }

    public boolean hasSeenKey(String key) {
        return seenKeys.contains(key);
    }

    public void addSeenKey(String key) {
        seenKeys.add(key);
    }

    @Override
    public void loadBookmarks(final Consumer<List<Bookmark>> processor) {
        ArrayList<Bookmark> bookmarks = new ArrayList<>();
        for (String encoded : bookmarksById.values()) {
            final Bookmark bookmark = Bookmark.decode(encoded);
            if (bookmark.important) {
                bookmarks.add(bookmark);
            }
            // Batches hold at most 10 bookmarks: 23 important entries give batches of 10, 10 and
            // 3. The same list object is cleared after each call, so a processor that keeps it
            // must copy it.
            if (bookmarks.size() == 10) {
                processor.accept(bookmarks);
                bookmarks.clear();
            }
        }
        if (bookmarks.size() > 0) {
            processor.accept(bookmarks);
        }
    }
}
