/*
 * Holds, in final fields, a table of contents as PageNumbers, a current reference, a title and an
 * Integer-to-Integer map.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model;

import reader.core.pages.PageNumbers;

import java.util.HashMap;

public class TocFile {

    private final PageNumbers toc;
    private final Integer currentReference;
    private final String title;
    /**
     * Stored without copying, and getMap returns the same HashMap, so changes made by the caller
     * show up here.
     */
    private final HashMap<Integer, Integer> map;

    public TocFile(
            PageNumbers toc,
            Integer currentReference,
            String title,
            HashMap<Integer, Integer> map
    ) {
        this.toc = toc;
        this.currentReference = currentReference;
        this.title = title;
        this.map = map;
    }

    /**
     * A boxed Integer, so it may be null; unboxing a null value would throw.
     */
    public Integer getCurrentReference() {
        return currentReference;
    }

    public HashMap<Integer, Integer> getMap() {
        return map;
    }

    public String getTitle() {
        return title;
    }

    public PageNumbers getToc() {
        return toc;
    }
}
