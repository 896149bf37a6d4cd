/*
 * Immutable result of one DJVU text search: the page number, the string searched for and the text
 * returned for that hit, all fixed at construction.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model;

public class DjvuSearchResult {

    private final int page;
    private final String searchText;
    private final String text;

    public DjvuSearchResult(int page, String searchText, String text) {
        this.page = page;
        this.searchText = searchText;
        this.text = text;
    }

    public int getPage() {
        return page;
    }

    public String getSearchText() {
        return searchText;
    }

    public String getText() {
        return text;
    }
}
