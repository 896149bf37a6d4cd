/*
 * Describes one page as it is placed on screen: its top-left translation in scroll coordinates,
 * the zoom, the view width and height, and the page size in page units. PdfView builds one per
 * page for rendering and per touch for hit testing. renderRect maps the page into scroll
 * coordinates. setCoords does the reverse, turning a scroll point into coordinates normalised to
 * the page, where 0 to 1 spans the page.
 */
package ru.quavilio.pdf_core;

import android.graphics.Rect;

import ru.quavilio.doc_core.util.Size;
import ru.quavilio.doc_core.util.SizeF;

public class PdfFormDataPointF extends PdfFormData {
    private float translationX;
    private float translationY;
    private float zoom;
    private int width, height;
    private SizeF pageSize;

    /**
     * Both stay at -1 until setCoords runs, so a value built for rendering alone carries no touch
     * point.
     */
    private float x = -1, y = -1;

    public PdfFormDataPointF(int page, int data, float translationX, float translationY, float zoom, int width, int height, SizeF pageSize) {
        super(page, data);
        this.translationX = translationX;
        this.translationY = translationY;
        this.zoom = zoom;
        this.width = width;
        this.height = height;
        this.pageSize = pageSize;
    }

    /**
     * Scales the stored height and truncates the result: zoom 1.5 and height 1000 give 1500.
     */
    public int bitmapHeight() {
        return (int) (zoom * height);
    }

    public int getHeight() {
        return height;
    }

    public SizeF getPageSize() {
        return pageSize;
    }

    public float getTranslationX() {
        return translationX;
    }

    public float getTranslationY() {
        return translationY;
    }

    public int getWidth() {
        return width;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * @return the rectangle in scroll coords where the bitmap should be
     *
     */
    public Rect renderRect() {
        // Right and bottom are translation plus the scaled page size: translation (10, 20), page
        // 600x800, zoom 1.5 give Rect(10, 20, 910, 1220).
        return new Rect((int) translationX, (int) translationY, (int) (translationX + pageSize.getWidth() * zoom), (int) (translationY + pageSize.getHeight() * zoom));
    }

    public Size screenSize() {
        return new Size(width, height);
    }

    /**
     * Задание координат на странице (0, 0 - left top)
     */
    public void setCoords(float scrollX, float scrollY) {
        // Removes the translation, undoes the zoom and divides by the page size. With translation
        // (10, 20), zoom 1.5, page 600x800 and scroll point (310, 620), x = 300 / 1.5 / 600 =
        // 0.333 and y = 600 / 1.5 / 800 = 0.5. Points off the page give values below 0 or above 1,
        // and no clamping is applied.
        x = (scrollX - translationX) / zoom / pageSize.getWidth();
        y = (scrollY - translationY) / zoom / pageSize.getHeight();
    }

    public void setDocument(IPdfDocument doc) {
        this.document = doc;
    }
}
