/*
 * Supplies the rows of a collection app widget from a list of book files kept in the preference
 * store. The host calls onCreate, then onDataSetChanged to reload the list from the stored
 * "WIDGET_LIST" string, then getCount and getViewAt for each row. Each row shows the file name and
 * path. It also carries a fill-in intent holding the command "CLICK" and the book itself, which
 * the host merges into the widget's click template.
 */
package app.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import app.storage.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.BookFile;

public class BookWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

	public List<BookFile> books = new ArrayList<>();
	public Context context;

	public BookWidgetFactory(final Context context, final Intent intent) {
		this.context = context;
		intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	/**
	 * Builds the per-row intent; the action, "COMMAND" and "ITEM" extras are what the click
	 * receiver must read, and the book travels as a Serializable extra.
	 */
	public final Intent createItemIntent(final String key, final BookFile item) {
		Intent templateIntent = new Intent();
		templateIntent.setAction("ACTION_ON_ITEM_CLICK");
		Bundle bundle = new Bundle();
		bundle.putString("COMMAND", key);
		bundle.putSerializable("ITEM", item);
		templateIntent.putExtras(bundle);
		return templateIntent;
	}


	@Override
	public int getCount() {
		return this.books.size();
	}


	@Override
	public long getItemId(final int position) {
		// Ids are plain positions, so they shift whenever the list changes, matching hasStableIds
		// returning false.
		return position;
	}


	@Override
	public RemoteViews getLoadingView() {
		// Returning null lets the host show its default loading view.
		return null;
	}


	@Override
	public RemoteViews getViewAt(final int position) {
		RemoteViews rv = new RemoteViews(this.context.getPackageName(), R.layout.widget_pdf_card);
		try {
			// With an empty list the bare card is returned with no text and no click target. A
			// position past the end, such as 3 after a reload to 2 entries, is caught below and
			// likewise yields the bare card.
			if (this.books.size() > 0) {
				BookFile book = this.books.get(position);
				rv.setTextViewText(R.id.tv_widget_filename, book.getFilename());
				rv.setTextViewText(R.id.tv_widget_path, book.getPath());
				rv.setOnClickFillInIntent(R.id.widget_card_layout, this.createItemIntent("CLICK", book));
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return rv;
	}


	@Override
	public int getViewTypeCount() {
		return 1;
	}


	@Override
	public boolean hasStableIds() {
		return false;
	}


	@Override
	public void onCreate() {
		this.books = new ArrayList<>();
	}


	@Override
	public void onDataSetChanged() {
		// When nothing is stored the cleared list leaves the widget with zero rows; otherwise the
		// list is replaced by a new copy of the decoded books.
		this.books.clear();
		final String filesString = PreferenceStore.getInstance().getString("WIDGET_LIST", null);
		if (filesString != null)
			this.books = new ArrayList<>(PreferenceStore.getInstance().loadBookFiles(filesString));
	}


	@Override
	public void onDestroy() {
		this.books.clear();
	}
}
