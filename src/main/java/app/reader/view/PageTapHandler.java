/*
 * Turns single taps on a text widget into page turns or a full-screen toggle. Taps are first
 * offered to the superclass. Taps it leaves unhandled go back a page in the left third and forward
 * in the right third. In the middle they either clear a selection or switch full-screen mode,
 * reporting the change to an optional listener. Double-tap detection is turned off.
 */
package app.reader.view;

import android.graphics.Point;

import reader.core.util.PageKind;
import reader.engine.util.ActivityFinder;

import app.ebook.util.WindowUtils;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.TextWidgetExt;

public class PageTapHandler extends f.b.l.p.a.TextTouchHandler {
    public final PageTapListener listener;

    public interface PageTapListener {
        void onUiShown();
        void onUiHidden();
    }

    public PageTapHandler(TextWidgetExt widget, PageTapListener listener) {
        super(widget);
        this.listener = listener;
    }

    @Override
    public boolean detectsDoubleTaps() {
        return false;
    }

    @Override
    public boolean handleTap(Point location) {
        if (super.handleTap(location)) {
            return true;
        }
        // Integer division sets the bounds: with a width of 900, x up to 300 goes back, x from 600
        // goes forward, and 301 to 599 is the middle.
        if (location.x <= getTextWidget().getWidth() / 3) {
            getTextWidget().animatePage(PageKind.previous);
        } else if (location.x >= getTextWidget().getWidth() * 2 / 3) {
            getTextWidget().animatePage(PageKind.next);
        } else if (!getTextWidget().clearSelection()) {
            // When the widget reads full screen, bars are shown and onUiShown fires; otherwise bars are hidden
            // and onUiHidden fires.
            if (f.b.l.p.b.FullScreenState.isFullScreen(getTextWidget())) {
                WindowUtils.showSystemBars(ActivityFinder.findActivity(getTextWidget()));
                f.b.l.p.b.FullScreenState.clearFullScreen(getTextWidget());
                if (listener != null) {
                    listener.onUiShown();
                }
            } else {
                WindowUtils.hideSystemBars(ActivityFinder.findActivity(getTextWidget()));
                getTextWidget().hideNavigation();
                getTextWidget().hideInfo();
                f.b.l.p.b.FullScreenState.setFullScreen(getTextWidget());
                if (listener != null) {
                    listener.onUiHidden();
                }
            }
        }
        return true;
    }
}
