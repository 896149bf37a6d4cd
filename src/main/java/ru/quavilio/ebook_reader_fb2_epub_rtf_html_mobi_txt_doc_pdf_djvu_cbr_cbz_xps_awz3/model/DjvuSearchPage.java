/*
 * Holds the search hits for one DJVU page: the matched text strings, their rectangles, and the
 * page's original width and height.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class DjvuSearchPage {

    private final int pageNum;
    private final List<String> text;
    private final List<Rect> rect;
    private final int originalHeight;
    private final int originalWidth;

    /**
     * Width comes before height here, the reverse of the field order, so callers must pass them in
     * this order.
     */
    public DjvuSearchPage(
            int originalWidth,
            int originalHeight,
            int pageNum,
            @NonNull List<String> text,
            @NonNull List<Rect> rect
    ) {
        this.pageNum = pageNum;
        // Both lists are copied, so later changes to the caller's lists do not reach this page.
        this.text = new ArrayList<>(text);
        this.rect = new ArrayList<>(rect);
        this.originalHeight = originalHeight;
        this.originalWidth = originalWidth;
    }

    /**
     * Creates a page holding a single match; the original size is unknown (-1)
     *
     * @param pageNum  the page number
     * @param text     this must not be null
     * @param rect     this must not be null
     */
    public DjvuSearchPage(int pageNum, @NonNull String text, @NonNull Rect rect) {
        this.pageNum = pageNum;
        // Each list starts with exactly one element, so index 0 pairs the text with its rect.
        this.text = new ArrayList<>();
        this.text.add(text);
        this.rect = new ArrayList<>();
        this.rect.add(rect);

        originalHeight = -1;
        originalWidth = -1;
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    public int getOriginalWidth() {
        return originalWidth;
    }

    public int getPageNum() {
        return pageNum;
    }

    /**
     * Returns the internal copy itself; changes made through it affect this page.
     */
    public List<Rect> getRect() {
        return rect;
    }

    public List<String> getText() {
        return text;
    }
}
