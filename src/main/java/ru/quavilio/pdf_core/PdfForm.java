/*
 * Pairs a native form handle with the bitmap rendered for it; the handle is fixed at construction,
 * while setBitmap can replace the bitmap.
 */
package ru.quavilio.pdf_core;

import android.graphics.Bitmap;

public class PdfForm {
    private long formHandle = 0;
    private Bitmap bitmap = null;

    public PdfForm(long formHandle, Bitmap bitmap) {
        this.formHandle = formHandle;
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public long getFormHandle() {
        return formHandle;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
