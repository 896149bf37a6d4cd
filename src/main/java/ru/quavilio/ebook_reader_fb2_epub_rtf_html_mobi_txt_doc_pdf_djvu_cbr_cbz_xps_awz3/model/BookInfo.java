/*
 * Stores one book's saved reading state: its page, zoom, scroll offsets and last reading time,
 * keyed by the sha1 string it is built with, in serializable form. Equality and hashing use only
 * that key, so two records for the same book match whatever position they hold.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model;

import java.util.Objects;

import java.io.Serializable;

public class BookInfo implements Serializable {
    /**
     * Kept fixed so stored instances stay readable; changing it makes Java reject records
     * serialized under the old value.
     */
    static final long serialVersionUID = 1007;
    private String sha1;
    private int page;
    private float zoom = 1f;
    private float offsetX;
    private float offsetY;
    private long readingDate;

    /**
     * A new record starts at page 0, zoom 1, zero offsets and readingDate 0.
     */
    public BookInfo(String sha1) {
        this.sha1 = sha1;
        this.page = 0;
        this.zoom = 1f;
        this.offsetX = 0f;
        this.offsetY = 0f;
        this.readingDate = 0L;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return this.sha1.equals(((BookInfo) obj).sha1);
    }

    public float getOffsetX() {
        return this.offsetX;
    }

    public float getOffsetY() {
        return this.offsetY;
    }

    public int getPage() {
        return this.page;
    }

    public long getReadingDate() {
        return this.readingDate;
    }

    public String getSha1() {
        return this.sha1;
    }

    public float getZoom() {
        return this.zoom;
    }

    public int hashCode() {
        return Objects.hash(this.sha1);
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setReadingDate(long readingDate) {
        this.readingDate = readingDate;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }
}
