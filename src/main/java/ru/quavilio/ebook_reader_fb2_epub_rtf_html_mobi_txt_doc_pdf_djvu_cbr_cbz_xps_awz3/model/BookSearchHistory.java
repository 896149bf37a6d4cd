/*
 * Keeps the search queries entered for one book, identified by its sha1, in first-use order
 * without duplicates; equality and hashing use only the sha1.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model;

import java.util.Objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BookSearchHistory implements Serializable {
    static final long serialVersionUID = 1009;
    private final String bookSha1;
    private final List<String> searchList;

    public BookSearchHistory(String bookSha1) {
        this.bookSha1 = bookSha1;
        this.searchList = new ArrayList<>();
    }

    public void addToHistory(String query) {
        // Duplicates are detected with String.equals, so a repeated query keeps its original
        // position instead of moving to the end.
        if (!this.searchList.contains(query)) {
            this.searchList.add(query);
        }
    }

    public void clear() {
        this.searchList.clear();
    }

    public boolean equals(Object obj) {
        // With a null bookSha1, equals returns false for every argument, itself included, because
        // this check runs before the identity test.
        if (this.bookSha1 == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BookSearchHistory)) {
            return false;
        }
        return this.bookSha1.equals(((BookSearchHistory) obj).bookSha1);
    }

    public String getBookSha1() {
        return this.bookSha1;
    }

    public List<String> getSearchList() {
        // This is the backing list itself, so changes made through it alter the history directly
        // and skip the duplicate check.
        return this.searchList;
    }

    public int hashCode() {
        return Objects.hash(this.bookSha1);
    }
}
