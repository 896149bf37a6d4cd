/*
 * Scans every page of a DjVu document for text entries containing a query and reports each hit to
 * a SearchListener. search stores the query and runs searchAllPages on the background executor.
 * Each match is delivered as a DjvuSearchPage straight from that background thread, while
 * onSearchFinished is posted through the main-thread executor after the loop. release clears the
 * weak document reference, which stops the scan from reading any further pages.
 */
package app.files;

import com.github.axet.djvulibre.DjvuLibre;

import java.lang.ref.WeakReference;

import threading.BackgroundExecutor;
import threading.MainThreadExecutor;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.DjvuSearchPage;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.ExtendedDjvuLibre;

public class TextSearchTask {
    public final BackgroundExecutor backgroundExecutor;
    public final MainThreadExecutor mainExecutor;
    public String searchQuery;
    public final WeakReference<ExtendedDjvuLibre> libreRef;
    public SearchListener listener;

    public interface SearchListener {
        void onMatchFound(DjvuSearchPage page);
        void onSearchFinished();
    }

    public TextSearchTask(
            ExtendedDjvuLibre libre,
            BackgroundExecutor backgroundExecutor,
            MainThreadExecutor mainExecutor) {
        this.backgroundExecutor = backgroundExecutor;
        this.mainExecutor = mainExecutor;
        this.libreRef = new WeakReference<>(libre);
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    public void release() {
        libreRef.clear();
    }

    public void removeListener() {
        listener = null;
    }

    public void search(String query) {
        searchQuery = query;
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                searchAllPages();
            }
        });
    }

    /**
     * The page count is read once. If the document is closed or released mid-scan, the check
     * before getText breaks out of the loop, and onSearchFinished is still posted.
     */
    public final void searchAllPages() {
        int pageCount = (libreRef.get() != null && !libreRef.get().isClosed())
                ? libreRef.get().getPagesCount()
                : 0;
        for (int i = 0; i < pageCount; i++) {
            DjvuLibre.Page info = (libreRef.get() != null && !libreRef.get().isClosed())
                    ? libreRef.get().getPageInfo(i)
                    : null;
            if (info != null) {
                if (libreRef.get() == null || libreRef.get().isClosed()) break;
                DjvuLibre.Text text = libreRef.get().getText(i, 6);
                if (text != null && text.bounds.length != 0) {
                    for (int j = 0; j < text.text.length; j++) {
                        // A case-insensitive substring test. One DjvuSearchPage is made for each
                        // matching entry, so a word that occurs twice on a page is reported twice.
                        if (text.text[j].toLowerCase().contains(searchQuery.toLowerCase())) {
                            if (listener != null) {
                                listener.onMatchFound(new DjvuSearchPage(i, text.text[j], text.bounds[j]));
                            }
                        }
                    }
                }
            }
        }
        mainExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSearchFinished();
                }
            }
        });
    }
}
