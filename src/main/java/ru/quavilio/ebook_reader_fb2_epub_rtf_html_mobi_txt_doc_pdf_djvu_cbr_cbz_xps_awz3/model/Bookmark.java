/*
 * Keeps every bookmark of one book, keyed by its SHA-1 string, as a serializable list of
 * BookmarkData entries. addBookmark needs a Context only to build a default name from a string
 * resource; removeBookmark and updateBookmarkName locate entries by id. Two Bookmark objects are
 * equal when bookSha1 matches, regardless of their entries.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;

public class Bookmark implements Serializable {

    public static final long serialVersionUID = 888641247L;

    private String bookSha1;
    /**
     * Returned as is by getBookmarkList, so changes made by callers act on this object.
     */
    private final List<BookmarkData> bookmarkList;

    public Bookmark(String bookSha1) {
        this.bookSha1 = bookSha1;
        bookmarkList = new ArrayList<>();
    }

    public void addBookmark(@NonNull Context context, int pageNumber) {
        // The id is 0 for an empty list, otherwise the highest id present plus one.
        int id = 0;

        if (bookmarkList.size() > 0) {
            int maxId = 0;
            for (BookmarkData bookmarkData : bookmarkList) {
                if (bookmarkData.getId() > maxId) {
                    maxId = bookmarkData.getId();
                }
            }

            id = maxId + 1;
        }

        // The number put into the default name is id + 1, not the list size. Example: with ids 0
        // and 1, removing 0 leaves one bookmark, yet the next one gets id 2 and its name is
        // formatted with 3.
        String newBookmarkName = context.getString(R.string.new_bookmark, id + 1);

        BookmarkData bookmarkData = new BookmarkData(
                id,
                newBookmarkName,
                pageNumber
        );

        bookmarkList.add(bookmarkData);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Bookmark)) {
            return false;
        }

        Bookmark bookmark = (Bookmark) obj;
        // Only bookSha1 counts; it must be non-null here and in hashCode.
        return bookSha1.equals(bookmark.bookSha1);
    }

    public String getBookSha1() {
        return bookSha1;
    }

    public List<BookmarkData> getBookmarkList() {
        return bookmarkList;
    }

    @Override
    public int hashCode() {
        // Objects.hash on API 19 and up, the string's own hash below; the results differ between
        // branches but stay consistent on one device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Objects.hash(bookSha1);
        }

        return bookSha1.hashCode();
    }

    public void removeBookmark(int id) {
        Iterator<BookmarkData> iterator = bookmarkList.iterator();

        while (iterator.hasNext()) {
            BookmarkData bookmarkData = iterator.next();
            // Only the first entry with this id is removed; no match leaves the list unchanged.
            if (bookmarkData.getId() == id) {
                iterator.remove();
                break;
            }
        }
    }

    public void setBookSha1(String bookSha1) {
        this.bookSha1 = bookSha1;
    }

    public void updateBookmarkName(int id, String bookmarkName) {
        for (BookmarkData b : bookmarkList) {
            // Renames the first entry with this id; an unknown id is ignored.
            if (b.getId() == id) {
                b.setBookmarkName(bookmarkName);
                break;
            }
        }
    }

    /**
     * One bookmark: a fixed id and page number plus a name that can be changed.
     */
    public static class BookmarkData implements Serializable {

        public static final long serialVersionUID = 12478547L;

        private final int id;
        private String bookmarkName;
        private final int pageNum;

        public BookmarkData(int id, @NonNull String bookmarkName, int pageNum) {
            this.id = id;
            this.bookmarkName = bookmarkName;
            this.pageNum = pageNum;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof BookmarkData)) {
                return false;
            }

            BookmarkData bookmarkData = (BookmarkData) obj;
            // The name is left out, so renaming keeps equality and hash unchanged; hashCode uses
            // the same two fields.
            return id == bookmarkData.id && pageNum == bookmarkData.pageNum;
        }

        public String getBookmarkName() {
            return bookmarkName;
        }

        public int getId() {
            return id;
        }

        public int getPageNum() {
            return pageNum;
        }

        @Override
        public int hashCode() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return Objects.hash(id, pageNum);
            }

            return id + pageNum;
        }

        public void setBookmarkName(String bookmarkName) {
            this.bookmarkName = bookmarkName;
        }
    }
}
