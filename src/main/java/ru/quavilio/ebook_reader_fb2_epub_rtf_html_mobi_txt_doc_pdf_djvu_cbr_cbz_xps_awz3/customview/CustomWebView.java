/*
 * A WebView that reports single-finger taps through OnTapListener and treats a drag of more than
 * 10 px on either axis as a non-tap.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class CustomWebView extends WebView {
    public float downX;
    public float downY;
    public boolean moved = false;
    public OnTapListener touchListener;

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final boolean isMoved(MotionEvent e) {
        // Once moved is set it stays true until the next ACTION_DOWN, so a finger that goes out
        // and comes back still does not count as a tap.
        return moved || (Math.abs(e.getX() - downX) > 10) || (Math.abs(e.getY() - downY) > 10);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The WebView handles the event first, so its own scrolling and selection keep working.
        boolean handled = super.onTouchEvent(event);
        // Events with more than one pointer, and all events while the view is not clickable, skip
        // tap tracking.
        if ((event.getPointerCount() == 1) && isClickable()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    moved = false;
                    break;
                case MotionEvent.ACTION_UP:
                    if (!isMoved(event)) {
                        if (touchListener != null) touchListener.onClick();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    moved = isMoved(event);

                    break;
            }

        }
        // While clickable, the event is always reported as handled, so the view keeps getting the
        // gesture through ACTION_UP.
        return handled || isClickable();
    }

    public void setTouchListener(OnTapListener touchListener) {
        this.touchListener = touchListener;
    }

    public interface OnTapListener {
        void onClick();
    }
}
