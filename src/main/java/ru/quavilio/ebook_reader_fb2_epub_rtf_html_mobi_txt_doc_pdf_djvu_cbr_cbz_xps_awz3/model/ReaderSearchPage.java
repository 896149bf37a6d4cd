/*
 * Holds one search result: the page number, the searched text and the FindWord match found there,
 * all fixed at construction.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model;

import ru.quavilio.common.FindWord;

public class ReaderSearchPage {
    private final FindWord findWord;
    private final int pageNum;
    private final String searchText;

    public ReaderSearchPage(int pageNum, String searchText, FindWord findWord) {
        this.pageNum = pageNum;
        this.findWord = findWord;
        this.searchText = searchText;
    }

    public FindWord getFindWord() {
        return this.findWord;
    }

    public int getPageNum() {
        return this.pageNum;
    }

    public String getSearchText() {
        return this.searchText;
    }
}
