/*
 * Mutable pair of a file name and a page number, both changeable after construction through
 * setters; the constructor takes filename first, then page.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model;

public class SavedPage {

    private int page;
    private String filename;

    public SavedPage(String filename, int page) {
        this.page = page;
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    public int getPage() {
        return page;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
