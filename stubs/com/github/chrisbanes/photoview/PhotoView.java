/*
 * Only pinch and drag are handled. There is no double-tap zoom and no fling, both of which the
 * library's PhotoView has, and the pinch range is 1 to 4 where PhotoView's default top scale is 3.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Stand-in for PhotoView (the library is not on Maven Central): an ImageView that fits its image
 * in the centre at scale 1, zooms by pinch (1 to 4 times) and pans the zoomed image by drag. Each
 * change of the image matrix is told to the matrix listener. While the image is zoomed, or when
 * the parent may not take edge swipes, the parent is kept from taking the touch.
 */
public class PhotoView extends ImageView {

    public final Matrix zoom = new Matrix();
    public final ScaleGestureDetector scaleDetector;
    public OnMatrixChangedListener matrixListener;
    public boolean allowParentInterceptOnEdge = true;
    public float lastX, lastY;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = Math.max(1, Math.min(4, getScale() * detector.getScaleFactor())) / getScale();
                zoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                update();
                return true;
            }
        });
    }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        matrixListener = listener;
    }

    public void setAllowParentInterceptOnEdge(boolean allow) {
        allowParentInterceptOnEdge = allow;
    }

    /** The zoom over the fitted image: 1 when it is not zoomed. */
    public float getScale() {
        float[] values = new float[9];
        zoom.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (scaleDetector != null) {
            zoom.reset();
            update();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        update();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Once the image is zoomed, the parent is kept out for the whole gesture, even at an image
        // edge. The library's PhotoView lets the parent take the swipe at an edge when
        // allowParentInterceptOnEdge is set.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null && (getScale() > 1 || !allowParentInterceptOnEdge)) {
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && getScale() > 1 && !scaleDetector.isInProgress()) {
            zoom.postTranslate(event.getX() - lastX, event.getY() - lastY);
            update();
        }
        lastX = event.getX();
        lastY = event.getY();
        super.onTouchEvent(event);
        return true;
    }

    /** Fits the image in the centre, applies the zoom, keeps the zoomed image over the view, and tells the listener. */
    public final void update() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        Matrix matrix = new Matrix();
        matrix.setRectToRect(image, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        matrix.postConcat(zoom);
        matrix.mapRect(image);
        float dx = image.width() <= getWidth() ? (getWidth() - image.width()) / 2 - image.left : Math.max(Math.min(0, -image.left), getWidth() - image.right);
        float dy = image.height() <= getHeight() ? (getHeight() - image.height()) / 2 - image.top : Math.max(Math.min(0, -image.top), getHeight() - image.bottom);
        zoom.postTranslate(dx, dy);
        matrix.postTranslate(dx, dy);
        image.offset(dx, dy);
        setImageMatrix(matrix);
        if (matrixListener != null) {
            matrixListener.onMatrixChanged(image);
        }
    }
}
