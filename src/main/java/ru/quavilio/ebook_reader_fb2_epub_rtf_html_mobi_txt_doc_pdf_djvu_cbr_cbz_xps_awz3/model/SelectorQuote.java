package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model;

import java.util.HashMap;
import java.util.List;

import ru.quavilio.common.DocLetter;

/**
 * A selection span from startPage/startIndex to endPage/endIndex, with letters grouped per map
 * key. The map and its lists are held by reference, not copied.
 */
public class SelectorQuote {
    private final int endIndex;
    private final int endPage;
    private final HashMap<Integer, Letters> letters;
    private final int startIndex;
    private final int startPage;

    /**
     * Letters of one page, with its page number and text direction flag.
     */
    public static class Letters {
        private final List<DocLetter> docLetters;
        private final boolean isVertical;
        private final int page;

        public Letters(int i, boolean z, List<DocLetter> list) {
            this.page = i;
            this.isVertical = z;
            this.docLetters = list;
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

    public SelectorQuote(int i, int i2, int i3, int i4, HashMap<Integer, Letters> hashMap) {
        this.startIndex = i;
        this.startPage = i2;
        this.endIndex = i3;
        this.endPage = i4;
        this.letters = hashMap;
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
