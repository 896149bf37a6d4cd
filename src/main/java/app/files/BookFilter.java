/*
 * Filters a list of books by a case-insensitive filename substring on a background executor and
 * reports the start and the result to a listener on the main-thread executor. search copies the
 * input and stores the query, then filter runs off the main thread and posts both callbacks. The
 * listener is read only when each posted task runs, so clearing it first drops those events.
 */
package app.files;

import java.util.ArrayList;
import java.util.List;

import threading.BackgroundExecutor;
import threading.MainThreadExecutor;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.BookFile;

public class BookFilter {

    public final BackgroundExecutor backgroundExecutor;
    public final MainThreadExecutor mainExecutor;

    public List<BookFile> books;
    public String query;
    public FilterListener listener;

    public BookFilter(BackgroundExecutor backgroundExecutor, MainThreadExecutor mainExecutor) {
        this.backgroundExecutor = backgroundExecutor;
        this.mainExecutor = mainExecutor;
    }

    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    /**
     * The input is copied so later changes to the caller's list do not reach the background pass.
     */
    public void search(List<BookFile> books, String query) {
        this.books = new ArrayList<>(books);
        this.query = query;

        backgroundExecutor.execute(this::filter);
    }

    public final void filter() {
        mainExecutor.execute(() -> {
            if (listener != null) {
                listener.onFilterStarted();
            }
        });

        // Each search fills its own list, so a newer search cannot change the one delivered.
        List<BookFile> filtered = new ArrayList<>();

        for (BookFile book : books) {
            if (!FileScanner.isExcluded(book)) {
                // Both sides are lower-cased, so the query "war" matches "War_and_Peace.fb2"; an
                // empty query matches every book that is not excluded.
                if (book.getFilename().toLowerCase().contains(query.toLowerCase())) {
                    filtered.add(book);
                }
            }
        }

        mainExecutor.execute(() -> {
            if (listener != null) {
                listener.onFilterFinished(filtered);
            }
        });
    }

    public interface FilterListener {
        void onFilterStarted();

        void onFilterFinished(List<BookFile> files);
    }
}
