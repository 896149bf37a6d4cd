/*
 * Holds all quotes saved from one book, identified by its sha1, each with an id, text, page,
 * optional note, selection bounds and the letters it covers. A selection arrives as a
 * SelectorQuote whose DocLetter lists are converted into serializable QuoteLetters and QuoteLetter
 * objects. getQuoteLetters turns them back into SelectorQuote.Letters built from fresh DocLetters.
 * Quotes are found, updated and removed by id, and a ReaderQuote equals another only when their
 * sha1 values match.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model;

import android.graphics.RectF;

import util.ObjectsUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.quavilio.common.DocLetter;

public class ReaderQuote implements Serializable {
    static final long serialVersionUID = 1003;
    private final String bookSha1;
    private final List<QuoteData> quotes;

    public ReaderQuote(String bookSha1) {
        this.bookSha1 = bookSha1;
        this.quotes = new ArrayList<>();
    }

    /**
     * A new id is one above the largest existing id, or 0 for an empty list. For example, ids 0, 3
     * and 1 give 4, so an id freed by removal is reused only if no larger id remains.
     */
    public QuoteData addQuote(SelectorQuote selectorQuote, String quote, int pageNum) {
        int newId = 0;
        if (this.quotes.size() > 0) {
            for (QuoteData quoteData : this.quotes) {
                int id = quoteData.getId();
                if (id > newId) {
                    newId = id;
                }
            }
            newId++;
        }
        QuoteData added = new QuoteData(newId, quote, pageNum, selectorQuote);
        this.quotes.add(added);
        return added;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReaderQuote)) {
            return false;
        }
        return this.bookSha1.equals(((ReaderQuote) obj).bookSha1);
    }

    /**
     * Linear scan that returns the first quote with this id, or null when none has it.
     */
    public QuoteData findQuoteData(int id) {
        for (QuoteData quoteData : this.quotes) {
            if (quoteData.getId() == id) {
                return quoteData;
            }
        }
        return null;
    }

    public String getBookSha1() {
        return this.bookSha1;
    }

    public List<QuoteData> getQuotes() {
        return this.quotes;
    }

    public int hashCode() {
        return ObjectsUtil.hash(this.bookSha1);
    }

    public void removeAll() {
        this.quotes.clear();
    }

    public int removeQuote(int id) {
        Iterator<QuoteData> it = this.quotes.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            QuoteData next = it.next();
            if (next.getId() == id) {
                // The index must be read before it.remove(), since afterwards the entry is gone.
                // indexOf compares by id and text, and ids from addQuote are unique, so it finds
                // this same entry.
                int indexOf = this.quotes.indexOf(next);
                it.remove();
                return indexOf;
            }
        }
        // -1 signals that no quote has that id.
        return -1;
    }

    /**
     * Sets the note on the first quote with this id; an unknown id changes nothing.
     */
    public void updateQuoteNote(int id, String note) {
        Iterator<QuoteData> it = this.quotes.iterator();
        while (it.hasNext()) {
            QuoteData next = it.next();
            if (next.getId() == id) {
                next.setNote(note);
                return;
            }
        }
    }

    /**
     * One saved quote: a fixed id, text, page number, selection start and end (index and page
     * each) and per-key letters. The note is the only field that can change.
     */
    public static class QuoteData implements Serializable {
        static final long serialVersionUID = 1004;
        private final int endIndex;
        private final int endPage;
        private final int id;
        private final Map<Integer, QuoteLetters> quoteLetters;
        private String note;
        private final int pageNum;
        private final String quote;
        private final int startIndex;
        private final int startPage;

        public QuoteData(int id, String quote, int pageNum, SelectorQuote selectorQuote) {
            this.id = id;
            this.quote = quote;
            this.pageNum = pageNum;
            this.note = null;
            this.startIndex = selectorQuote.getStartIndex();
            this.startPage = selectorQuote.getStartPage();
            this.endIndex = selectorQuote.getEndIndex();
            this.endPage = selectorQuote.getEndPage();
            this.quoteLetters = new HashMap<>();
            // Each SelectorQuote.Letters entry is copied into a QuoteLetters under the same key,
            // turning every DocLetter into a QuoteLetter, so the stored quote keeps only copied
            // values.
            for (Map.Entry<Integer, SelectorQuote.Letters> entry : selectorQuote.getLetters().entrySet()) {
                Integer key = entry.getKey();
                SelectorQuote.Letters value = entry.getValue();
                this.quoteLetters.put(key, new QuoteLetters(value.getPage(), value.getDocLetters(), value.isVertical()));
            }
        }

        /**
         * Two quotes match on id and text alone; note, page and letters are ignored, consistent
         * with hashCode.
         */
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof QuoteData)) {
                return false;
            }
            QuoteData quoteData = (QuoteData) obj;
            if (this.id != quoteData.id || !this.quote.equals(quoteData.quote)) {
                return false;
            }
            return true;
        }

        public int getEndIndex() {
            return this.endIndex;
        }

        public int getEndPage() {
            return this.endPage;
        }

        public int getId() {
            return this.id;
        }

        public String getNote() {
            return this.note;
        }

        public int getPageNum() {
            return this.pageNum;
        }

        public String getQuote() {
            return this.quote;
        }

        /**
         * Builds a new map on every call. For each stored key, it makes a fresh DocLetter list
         * from each letter's symbol, bounds, group and selected flag, so callers may modify the
         * result without touching the saved quote.
         */
        public Map<Integer, SelectorQuote.Letters> getQuoteLetters() {
            HashMap hashMap = new HashMap();
            for (Map.Entry<Integer, QuoteLetters> entry : this.quoteLetters.entrySet()) {
                Integer key = entry.getKey();
                QuoteLetters value = entry.getValue();
                ArrayList arrayList = new ArrayList();
                Iterator<QuoteLetter> it = value.getLetters().iterator();
                while (it.hasNext()) {
                    QuoteLetter next = it.next();
                    DocLetter docLetter = new DocLetter(next.getSymbol(), next.getBounds(), next.getGroup());
                    docLetter.selected = next.isSelected();
                    arrayList.add(docLetter);
                }
                hashMap.put(key, new SelectorQuote.Letters(value.getPage(), value.isVertical(), arrayList));
            }
            return hashMap;
        }

        public int getStartIndex() {
            return this.startIndex;
        }

        public int getStartPage() {
            return this.startPage;
        }

        public int hashCode() {
            return ObjectsUtil.hash(this.id, this.quote);
        }

        public void setNote(String note) {
            this.note = note;
        }
    }

    /**
     * A letter captured in serializable form: its symbol, word, group, selected flag and bounds,
     * held as a float array of left, top, right and bottom.
     */
    public static class QuoteLetter implements Serializable {
        static final long serialVersionUID = 1006;
        private final float[] bounds;
        private final int group;
        private final boolean select;
        private final char symbol;
        private final String word;

        public QuoteLetter(char symbol, String word, RectF rectF, int group, boolean select) {
            this.symbol = symbol;
            this.word = word;
            if (rectF != null) {
                // sort() reorders the caller's RectF in place so that left <= right and top <=
                // bottom before the values are copied; a null rect leaves all four bounds at 0.
                rectF.sort();
            }
            this.bounds = new float[4];
            if (rectF != null) {
                float[] fArr = this.bounds;
                fArr[0] = rectF.left;
                fArr[1] = rectF.top;
                fArr[2] = rectF.right;
                fArr[3] = rectF.bottom;
            }
            this.group = group;
            this.select = select;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof QuoteLetter)) {
                return false;
            }
            QuoteLetter quoteLetter = (QuoteLetter) obj;
            // word takes no part in equality or hashing; symbol, group, selected flag and the
            // exact bound values do.
            if (this.symbol != quoteLetter.symbol || this.group != quoteLetter.group || this.select != quoteLetter.select || !Arrays.equals(this.bounds, quoteLetter.bounds)) {
                return false;
            }
            return true;
        }

        public RectF getBounds() {
            float[] fArr = this.bounds;
            // A new RectF is returned on each call, so changing it leaves the stored bounds as
            // they were.
            return new RectF(fArr[0], fArr[1], fArr[2], fArr[3]);
        }

        public int getGroup() {
            return this.group;
        }

        public char getSymbol() {
            return this.symbol;
        }

        public String getWord() {
            return this.word;
        }

        public int hashCode() {
            // Mixes the hash of symbol, group and flag with the array's content hash, so equal
            // bounds give equal hashes, as equals requires.
            return (ObjectsUtil.hash(getSymbol(), Integer.valueOf(getGroup()), Boolean.valueOf(this.select)) * 31) + Arrays.hashCode(this.bounds);
        }

        public boolean isSelected() {
            return this.select;
        }
    }

    /**
     * All letters of one page of a quote, with that page's number and vertical flag.
     */
    public static class QuoteLetters implements Serializable {
        static final long serialVersionUID = 1005;
        private final List<QuoteLetter> letters;
        private final int page;
        private final boolean vertical;

        public QuoteLetters(int page, List<DocLetter> list, boolean vertical) {
            this.page = page;
            this.letters = new ArrayList();
            // Each DocLetter is copied field by field into a new QuoteLetter, keeping the list
            // order.
            for (DocLetter next : list) {
                this.letters.add(new QuoteLetter(next.symbol, next.word, next.bounds, next.group, next.selected));
            }
            this.vertical = vertical;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof QuoteLetters)) {
                return false;
            }
            QuoteLetters quoteLetters = (QuoteLetters) obj;
            // Equal only when page and vertical flag match and the letter lists match under
            // ObjectsUtil.equals.
            if (this.page != quoteLetters.page || this.vertical != quoteLetters.vertical || !ObjectsUtil.equals(this.letters, quoteLetters.letters)) {
                return false;
            }
            return true;
        }

        public List<QuoteLetter> getLetters() {
            return this.letters;
        }

        public int getPage() {
            return this.page;
        }

        public int hashCode() {
            return ObjectsUtil.hash(Integer.valueOf(this.page), this.letters, Boolean.valueOf(this.vertical));
        }

        public boolean isVertical() {
            return this.vertical;
        }
    }
}
