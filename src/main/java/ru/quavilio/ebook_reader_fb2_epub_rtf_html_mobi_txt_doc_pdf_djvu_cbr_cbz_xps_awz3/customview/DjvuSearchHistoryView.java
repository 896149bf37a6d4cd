/*
 * Lists past DjVu search queries in a RecyclerView, or shows a placeholder when there are none.
 * showHistory installs a SearchHistoryAdapter whose clicks go to HistoryListener.onSearchSelected.
 * Both showHistory and clearHistory end in updateVisibility, which switches between the list and
 * the placeholder and tells the listener which one is showing. The listener is optional; every
 * call first checks it for null.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.books.list.SearchHistoryAdapter;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.DjvuSearchHistory;

public class DjvuSearchHistoryView extends FrameLayout {

    public RecyclerView recyclerView;
    public TextView placeholder;
    public HistoryListener listener;

    public DjvuSearchHistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public void showHistory(DjvuSearchHistory history) {
        // A new adapter replaces the previous one on each call.
        recyclerView.setAdapter(new SearchHistoryAdapter(history.getSearchList(), new SearchHistoryAdapter.HistoryClickListener() {
            @Override
            public void onHistoryClick(String query) {
                // The listener is read at click time, so one set after showHistory still gets
                // clicks.
                if (listener != null) listener.onSearchSelected(query);
            }
        }));
        updateVisibility();
    }

    public void setListener(HistoryListener listener) {
        this.listener = listener;
    }

    public final void updateVisibility() {
        // A null adapter, as after clearHistory, counts the same as an empty list.
        if (recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() <= 0) {
            recyclerView.setVisibility(GONE);
            placeholder.setVisibility(VISIBLE);
            // The listener is told on every call, even when visibility has not changed.
            if (listener != null) listener.onVisibilityChanged(false);
        } else {
            recyclerView.setVisibility(VISIBLE);
            placeholder.setVisibility(GONE);
            if (listener != null) listener.onVisibilityChanged(true);
        }
    }

    public void removeListener() {
        listener = null;
    }

    /**
     * Called from the constructor, so the list and placeholder exist before any other method runs.
     */
    public final void initViews(Context context) {
        inflate(context, R.layout.djvu_search_history, this);
        placeholder = findViewById(R.id.tv_history_placeholder);
        recyclerView = findViewById(R.id.rv_search_history);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
    }

    public void clearHistory() {
        recyclerView.setAdapter(null);
        updateVisibility();
    }

    public interface HistoryListener {
        void onSearchSelected(String query);
        void onVisibilityChanged(boolean visible);
    }
}
