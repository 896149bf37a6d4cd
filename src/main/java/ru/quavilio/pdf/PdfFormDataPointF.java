/*
 * Extends form data with how a page is placed on screen (translation, zoom, screen size, page
 * size), so a touch can be turned into page-relative coordinates and a render rectangle.
 */
package ru.quavilio.pdf;

import android.graphics.Rect;

import fb.PageSize;

import ru.quavilio.util.Size;

public class PdfFormDataPointF extends PdfFormData {
    private int height;
    private PageSize pageSize;
    private float translationX;
    private float translationY;
    private int width;
    /**
     * x and y stay -1 until setCoords runs, so -1 means no touch has been mapped.
     */
    private float x = -1f;
    private float y = -1f;
    private float zoom;

    public PdfFormDataPointF(int page, int data, float translationX, float translationY, float zoom, int width, int height, PageSize pageSize) {
        super(page, data);
        this.translationX = translationX;
        this.translationY = translationY;
        this.zoom = zoom;
        this.width = width;
        this.height = height;
        this.pageSize = pageSize;
    }

    /**
     * Screen height scaled by zoom and truncated, e.g. 800 at zoom 1.5 gives 1200.
     */
    public int bitmapHeight() {
        return (int) (this.height * this.zoom);
    }

    public int getHeight() {
        return this.height;
    }

    public PageSize getPageSize() {
        return this.pageSize;
    }

    public float getTranslationX() {
        return this.translationX;
    }

    public float getTranslationY() {
        return this.translationY;
    }

    public int getWidth() {
        return this.width;
    }

    public float getX() {
        return this.x;
    }

    public float getY() {
        return this.y;
    }

    public float getZoom() {
        return this.zoom;
    }

    /**
     * Left and top are the truncated translation, while right and bottom add the scaled page size
     * to it.
     */
    public Rect renderRect() {
        return new Rect((int) this.translationX, (int) this.translationY, (int) (this.translationX + (this.pageSize.width * this.zoom)),
                (int) (this.translationY + (this.pageSize.height * this.zoom)));
    }

    public Size screenSize() {
        return new Size(this.width, this.height);
    }

    // Converts screen coordinates into coordinates relative to the page size
    public void setCoords(float screenX, float screenY) {
        // Example: translationX 100, zoom 2, page width 300, screenX 400 gives (400-100)/2/300 =
        // 0.5, the horizontal middle of the page; a zoom or page size of zero would divide by
        // zero.
        this.x = (screenX - this.translationX) / this.zoom / this.pageSize.width;
        this.y = (screenY - this.translationY) / this.zoom / this.pageSize.height;
    }

    public void setDocument(IPdfDocument document) {
        this.document = document;
    }
}
