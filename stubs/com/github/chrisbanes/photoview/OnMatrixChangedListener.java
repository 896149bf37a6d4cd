package com.github.chrisbanes.photoview;

import android.graphics.RectF;

/** Stand-in for PhotoView's matrix listener (the library is not on Maven Central): hears where the image now lies. */
public interface OnMatrixChangedListener {
    void onMatrixChanged(RectF rect);
}
