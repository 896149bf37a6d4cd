/*
 * Extends PhotoView to draw highlight boxes for DjVu search hits over the shown page.
 * setSearchPage supplies the hit rectangles in the page's own coordinates, setSelection marks the
 * active hit, and each setter invalidates the view so onDraw repaints. onDraw maps each hit into
 * the drawable's on-screen bounds, scaling by the ratio of those bounds to the page's original
 * size.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.github.chrisbanes.photoview.PhotoView;

import app.ebook.util.AppUtils;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.DjvuSearchPage;

public class CustomPhotoView extends PhotoView {
    /**
     * One paint is shared by all hits; onDraw sets its color again before each rectangle.
     */
    public final Paint paint = new Paint();
    public DjvuSearchPage searchPage = null;
    /**
     * A hit is drawn in the active color when it contains this rectangle.
     */
    public Rect selectionRect = null;

    public CustomPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public final void init(Context context) {
        paint.setColor(ContextCompat.getColor(context, R.color.search_selection));
        // Starts with no search overlay.
        clearSearch();
    }

    public void clearSearch() {
        searchPage = null;
        selectionRect = null;
        invalidate();
    }

    public void setSelection(Rect rect) {
        selectionRect = rect;
        invalidate();
    }

    public void setSearchPage(DjvuSearchPage page) {
        searchPage = page;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.drawColor(Color.TRANSPARENT);
        if (searchPage != null) {
            RectF bounds = AppUtils.getDrawableBounds(this);
            for (Rect r : searchPage.getRect()) {
                // With no selection every hit uses the normal search color.
                if (selectionRect != null) {
                    if (r.contains(selectionRect)) {
                        paint.setColor(ContextCompat.getColor(getContext(), R.color.active_search_selection));
                    } else {
                        paint.setColor(ContextCompat.getColor(getContext(), R.color.search_selection));
                    }
                } else {
                    paint.setColor(ContextCompat.getColor(getContext(), R.color.search_selection));
                }
                // Bounds 540 px wide over a page 1080 wide give scaleX 0.5, so a hit at left 200
                // is drawn at 100 plus bounds.left.
                float scaleX = bounds.width() / searchPage.getOriginalWidth();
                float scaleY = bounds.height() / searchPage.getOriginalHeight();
                Rect rect = new Rect();
                rect.left = (int) (r.left * scaleX + bounds.left);
                rect.right = (int) (r.right * scaleX + bounds.left);
                // Search rects are flipped vertically relative to the drawn image
                rect.top = (int) (bounds.height() - (r.top * scaleY) + bounds.top);
                rect.bottom = (int) (bounds.height() - (r.bottom * scaleY) + bounds.top);
                canvas.drawRect(rect, paint);
            }
        }
        // Pairs with the save above.
        canvas.restore();
    }
}
