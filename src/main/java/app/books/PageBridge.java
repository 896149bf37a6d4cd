/*
 * Page script in a WebView reports the page now shown; it is saved as LAST_OPEN_PAGE and passed to
 * an optional listener.
 */
package app.books;

import android.webkit.JavascriptInterface;

import app.storage.PreferenceStore;

public class PageBridge {

    public interface PageListener {
        void onPageChanged(int page);
    }

    public PageListener pageListener;

    public void setPageListener(PageListener listener) {
        this.pageListener = listener;
    }

    @JavascriptInterface
    public void onPageUpdated(int page) {
        // The page is saved before the null check, so it is stored even when no listener is set.
        PreferenceStore.getInstance().putInt("LAST_OPEN_PAGE", page);
        if (pageListener != null) {
            pageListener.onPageChanged(page);
        }
    }
}
