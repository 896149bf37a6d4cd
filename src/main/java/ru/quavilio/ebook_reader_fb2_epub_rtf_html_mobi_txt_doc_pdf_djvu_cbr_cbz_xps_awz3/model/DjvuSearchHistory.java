/*
 * Records the distinct search strings entered for one DJVU book, identified by its SHA-1 string,
 * in the order they were first entered. Equality and hash use only bookSha1.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Contains all DJVU history search
 */
public class DjvuSearchHistory implements Serializable {

    public static final long serialVersionUID = 332164457L;

    private final String bookSha1;
    private final List<String> searchList;

    public DjvuSearchHistory(String bookSha1) {
        this.bookSha1 = bookSha1;
        searchList = new ArrayList<>();
    }

    /**
     * Add search history
     *
     * @param search this must not be null
     */
    public void addToHistory(@NonNull String search) {
        // List.contains compares with String.equals, so the check is exact and case-sensitive:
        // "Word" and "word" are both kept, while a repeated "word" is dropped and stays at its
        // first position. The whole list is scanned on each call.
        if (!searchList.contains(search)) {
            searchList.add(search);
        }
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof DjvuSearchHistory)) {
            return false;
        }

        DjvuSearchHistory djvuSearchHistory = (DjvuSearchHistory) obj;
        return bookSha1.equals(djvuSearchHistory.bookSha1);
    }

    public String getBookSha1() {
        return bookSha1;
    }

    /**
     * The live list is returned; callers that add to it directly bypass the duplicate check.
     */
    public List<String> getSearchList() {
        return searchList;
    }

    @Override
    public int hashCode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Objects.hash(bookSha1);
        }

        return bookSha1.hashCode();
    }
}
