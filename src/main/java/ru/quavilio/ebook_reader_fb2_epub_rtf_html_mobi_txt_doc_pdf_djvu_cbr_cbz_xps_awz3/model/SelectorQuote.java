/*
 * Describes a current text selection: where it starts and ends, as an index and page for each end.
 * Under Integer keys, it also holds the selected letters of each page with that page's number and
 * vertical flag. ReaderQuote.QuoteData copies it into a serializable form when a quote is saved
 * and rebuilds Letters objects from that form.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model;

import java.util.HashMap;
import java.util.List;

import ru.quavilio.common.DocLetter;

public class SelectorQuote {
    private final int endIndex;
    private final int endPage;
    private final HashMap<Integer, Letters> letters;
    private final int startIndex;
    private final int startPage;

    public static class Letters {
        private final List<DocLetter> docLetters;
        private final boolean isVertical;
        private final int page;

        public Letters(int page, boolean isVertical, List<DocLetter> docLetters) {
            this.page = page;
            this.isVertical = isVertical;
            // The list is stored as passed, not copied, so later changes to it show through
            // getDocLetters.
            this.docLetters = docLetters;
        }

        public List<DocLetter> getDocLetters() {
            return this.docLetters;
        }

        public int getPage() {
            return this.page;
        }

        public boolean isVertical() {
            return this.isVertical;
        }
    }

    public SelectorQuote(int startIndex, int startPage, int endIndex, int endPage, HashMap<Integer, Letters> letters) {
        this.startIndex = startIndex;
        this.startPage = startPage;
        this.endIndex = endIndex;
        this.endPage = endPage;
        // The letters map is likewise stored as passed, and getLetters returns that same map.
        this.letters = letters;
    }

    public int getEndIndex() {
        return this.endIndex;
    }

    public int getEndPage() {
        return this.endPage;
    }

    public HashMap<Integer, Letters> getLetters() {
        return this.letters;
    }

    public int getStartIndex() {
        return this.startIndex;
    }

    public int getStartPage() {
        return this.startPage;
    }
}
