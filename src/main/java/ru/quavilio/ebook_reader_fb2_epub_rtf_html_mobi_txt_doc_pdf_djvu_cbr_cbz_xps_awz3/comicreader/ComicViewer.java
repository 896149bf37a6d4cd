/*
 * Comic page viewer built on BasePdfView. It inflates the comic layout into the inherited document
 * container and hands back the page view from it. It hides given layouts entirely and passes
 * errors to the presenter, or raises a flag when no presenter is attached yet.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.comicreader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import ia.DjvuPageView;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;

import xa.BasePdfView;

public class ComicViewer extends BasePdfView {
	public ComicViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final void hideLayout(LinearLayout layout) {
		layout.setVisibility(View.GONE);
	}

	@Override
	public final void onError(Throwable exception) {
		if (presenter != null) {
			presenter.handleError();
		} else {
			pendingError = true;
		}
	}

	@Override
	public final DjvuPageView createContentView(Context context) {
		// Inflation must come before the lookup, since the comicView page view exists only inside
		// the comic layout.
		inflate(context, R.layout.comic_viewer, findViewById(R.id.doc_container));
		return findViewById(R.id.comicView);
	}
}
