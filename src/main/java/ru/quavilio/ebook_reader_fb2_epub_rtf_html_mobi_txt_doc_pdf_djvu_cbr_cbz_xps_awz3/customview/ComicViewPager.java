/*
 * A ViewPager that also reports when a swipe tries to move past its first or last page. The start
 * X is captured from ACTION_DOWN in onInterceptTouchEvent. On ACTION_UP in onTouchEvent, the
 * direction of travel together with the current page picks the callback, and normal paging still
 * runs through super.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ComicViewPager extends ViewPager {

    public SwipeOutListener swipeOutListener;

    public float touchStartX = 0;

    public ComicViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // Recorded here because the intercept pass also sees downs that children go on to
            // handle.
            touchStartX = ev.getX();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP) {
            float dif = event.getX() - touchStartX;
            // For example, a down at x 100 and an up at x 340 give dif 240. On page 0 that reports
            // a swipe out at the start.
            if (dif > 0 && getCurrentItem() == 0) {
                if (swipeOutListener != null) {
                    swipeOutListener.onSwipeOutStart();
                }
            } else if (dif < 0 && getCurrentItem() == getAdapter().getCount() - 1) {
                if (swipeOutListener != null) {
                    swipeOutListener.onSwipeOutEnd();
                }
            }
        }
        return super.onTouchEvent(event);
    }


    public void setOnSwipeOutListener(SwipeOutListener listener) {
        swipeOutListener = listener;
    }

    public interface SwipeOutListener {
        void onSwipeOutStart();
        void onSwipeOutEnd();
    }
}
