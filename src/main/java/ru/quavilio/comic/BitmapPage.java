/*
 * Pairs a page index with its decoded bitmap so ComicDocument can find cached pages by index.
 */
package ru.quavilio.comic;

import android.graphics.Bitmap;

public class BitmapPage {
    private int page;
    private Bitmap bitmap;

    public BitmapPage(int page, Bitmap bitmap) {
        this.page = page;
        this.bitmap = bitmap;
    }

    public Bitmap bitmap() {
        return bitmap;
    }

    public int page() {
        return page;
    }
}
