/*
 * Keeps every quote saved for one book, keyed by the book's SHA-1 string, in a serializable list
 * of QuoteData items. addQuote gives each new quote an id one above the highest id present, and
 * removeQuote and updateQuoteNote find items by that id. Two BookQuote objects are equal when
 * their bookSha1 matches, whatever quotes they hold.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class BookQuote implements Serializable {

    public static final long serialVersionUID = 974131547L;

    private String bookSha1;
    /**
     * getQuotes hands out this list itself, so callers that add or remove items change this object
     * directly.
     */
    private final List<QuoteData> quotes;

    public BookQuote(String bookSha1) {
        this.bookSha1 = bookSha1;
        quotes = new ArrayList<>();
    }

    /**
     * Adds the quote
     *
     * @param quote this must not be null
     */
    public void addQuote(@NonNull String quote) {
        // An empty list gives id 0; otherwise the id is the highest present plus one. Removing the
        // highest id lets it be reused: with ids 0, 1 and 2, removing 2 makes the next new quote 2
        // again.
        int id = 0;

        if (quotes.size() > 0) {
            int maxId = 0;
            for (QuoteData quoteData : quotes) {
                if (quoteData.getId() > maxId) {
                    maxId = quoteData.getId();
                }
            }

            id = maxId + 1;
        }

        QuoteData quoteData = new QuoteData(
                id,
                quote
        );

        quotes.add(quoteData);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof BookQuote)) {
            return false;
        }

        BookQuote bookQuote = (BookQuote) obj;
        // Only bookSha1 counts; it must be non-null here and in hashCode.
        return bookSha1.equals(bookQuote.bookSha1);
    }

    public String getBookSha1() {
        return bookSha1;
    }

    public List<QuoteData> getQuotes() {
        return quotes;
    }

    @Override
    public int hashCode() {
        // Objects.hash on API 19 and up, the plain String hash below; the two branches give
        // different numbers, but any one device always takes the same branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Objects.hash(bookSha1);
        }

        return bookSha1.hashCode();
    }

    public void removeQuote(int id) {
        Iterator<QuoteData> iterator = quotes.iterator();

        while (iterator.hasNext()) {
            QuoteData quoteData = iterator.next();
            // Stops at the first match; an unknown id leaves the list unchanged.
            if (quoteData.getId() == id) {
                iterator.remove();
                break;
            }
        }
    }

    public void setBookSha1(String bookSha1) {
        this.bookSha1 = bookSha1;
    }

    public void updateQuoteNote(int id, String noteName) {
        for (QuoteData q : quotes) {
            if (q.getId() == id) {
                // Only the first quote with this id is updated; passing null sets the note back to
                // null.
                q.setNote(noteName);
                break;
            }
        }
    }

    /**
     * One quote text with a fixed id and an optional note that starts as null.
     */
    public static class QuoteData implements Serializable {

        public static final long serialVersionUID = 6479447L;

        private final int id;
        private String note;
        private final String quote;

        public QuoteData(int id, @NonNull String quote) {
            this.id = id;
            this.quote = quote;
            this.note = null;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof QuoteData)) {
                return false;
            }

            QuoteData quoteData = (QuoteData) obj;
            return id == quoteData.id;
        }

        public int getId() {
            return id;
        }

        public String getNote() {
            return note;
        }

        public String getQuote() {
            return quote;
        }

        @Override
        public int hashCode() {
            // The id alone, as in equals.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return Objects.hash(id);
            }

            return id;
        }

        public void setNote(String note) {
            this.note = note;
        }
    }
}
