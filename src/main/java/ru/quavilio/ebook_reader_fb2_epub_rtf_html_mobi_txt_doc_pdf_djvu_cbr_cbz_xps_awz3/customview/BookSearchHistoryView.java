/*
 * Search history panel that shows past searches in a vertical list with dividers or, when there
 * are none, a placeholder text. setHistory installs a fresh adapter over the history's search
 * list, with a click listener bound to this view. updateVisibility then picks the list or the
 * placeholder and reports the choice to the optional HistoryVisibilityListener.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DividerItemDecoration;

import app.books.list.SearchHistoryAdapter;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.BookSearchHistory;

import va.HistoryClickListener;

import wa.HistoryVisibilityListener;

public class BookSearchHistoryView extends FrameLayout {
	public TextView placeholderView;
	public RecyclerView historyList;
	public HistoryVisibilityListener listener;

	public BookSearchHistoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.book_search_history, this);

		this.placeholderView = findViewById(R.id.tv_history_placeholder);
		this.historyList = findViewById(R.id.rv_search_history);
		historyList.setLayoutManager(new LinearLayoutManager(context));

		DividerItemDecoration divider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
		historyList.addItemDecoration(divider);
	}

	public final void setHistory(BookSearchHistory history) {
		// A new adapter replaces any previous one on every call, so the list mirrors the history
		// passed last.
		SearchHistoryAdapter adapter = new SearchHistoryAdapter(history.getSearchList(), new HistoryClickListener(this));
		historyList.setAdapter(adapter);
		updateVisibility();
	}

	public final void updateVisibility() {
		// Having no adapter and having zero items both count as empty. The listener is told on
		// every call, not only on a change, so it may receive the same value twice in a row.
		if (this.historyList.getAdapter() == null || this.historyList.getAdapter().getItemCount() <= 0) {
			this.historyList.setVisibility(View.GONE);
			this.placeholderView.setVisibility(View.VISIBLE);
			if (this.listener != null) {
				this.listener.onHistoryVisibilityChanged(false);
			}
		} else {
			this.historyList.setVisibility(View.VISIBLE);
			this.placeholderView.setVisibility(View.GONE);
			if (this.listener != null) {
				this.listener.onHistoryVisibilityChanged(true);
			}
		}
	}
}
