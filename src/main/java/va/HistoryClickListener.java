/*
 * The view's listener is read at tap time, so a listener set after this object is made is still
 * reached, and a tap with none set is dropped.
 */
package va;

import app.books.list.SearchHistoryAdapter;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.BookSearchHistoryView;

/** Hands a tapped query of a book's search history to the history view's listener. */
public class HistoryClickListener implements SearchHistoryAdapter.HistoryClickListener {
    public final BookSearchHistoryView view;

    public HistoryClickListener(BookSearchHistoryView view) {
        this.view = view;
    }

    @Override
    public void onHistoryClick(String query) {
        if (view.listener != null) {
            view.listener.onSearchSelected(query);
        }
    }
}
