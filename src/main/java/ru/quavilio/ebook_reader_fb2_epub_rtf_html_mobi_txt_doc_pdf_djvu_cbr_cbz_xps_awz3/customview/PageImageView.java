/*
 * The drawable, view size, mode and right-edge flag all end in updateMatrix, which rebuilds scale
 * and offset from scratch, so call order does not matter once the view is laid out.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows a page image scaled through the image matrix as its ScaleMode says: FIT_WIDTH fills the
 * width (centred top to bottom when shorter than the view, from the top when taller); ASPECT_FILL
 * covers the whole view, centred, or against the right edge when asked.
 */
public class PageImageView extends ImageView {

    public enum ScaleMode {
        FIT_WIDTH, ASPECT_FILL
    }

    /**
     * Assigning this field directly skips updateMatrix; setViewMode recomputes at once.
     */
    public ScaleMode viewMode = ScaleMode.FIT_WIDTH;
    public boolean translateToRightEdge = false;

    public PageImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ImageView applies setImageMatrix only under the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
    }

    public void setViewMode(ScaleMode viewMode) {
        this.viewMode = viewMode;
        updateMatrix();
    }

    public void setTranslateToRightEdge(boolean translateToRightEdge) {
        this.translateToRightEdge = translateToRightEdge;
        updateMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    public final void updateMatrix() {
        Drawable drawable = getDrawable();
        // Width 0 means not yet laid out; onSizeChanged calls this again once the view is sized.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0 || getWidth() == 0) {
            return;
        }
        float width = drawable.getIntrinsicWidth();
        float height = drawable.getIntrinsicHeight();
        float scale = getWidth() / width;
        float dx = 0;
        // Example: a 500 by 600 image in a 1000 by 1600 view scales by 2 to 1200 high, so dy is
        // 200; when the result is taller than the view, the negative offset is held at 0.
        float dy = Math.max(0, (getHeight() - height * scale) / 2);
        if (viewMode == ScaleMode.ASPECT_FILL) {
            scale = Math.max(scale, getHeight() / height);
            // Same sizes: the height ratio 2.667 wins, the image becomes 1333 wide, and dx is -333
            // against the right edge or -167 when centred.
            dx = (getWidth() - width * scale) / (translateToRightEdge ? 1 : 2);
            dy = (getHeight() - height * scale) / 2;
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }
}
