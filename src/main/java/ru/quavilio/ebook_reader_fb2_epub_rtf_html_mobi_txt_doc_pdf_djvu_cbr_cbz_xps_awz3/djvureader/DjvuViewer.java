/*
 * Supplies the DjVu-specific parts of the shared viewer: the page view, how a layout is hidden,
 * and where errors go. Errors go to the presenter when one is attached and otherwise only set the
 * inherited errorOccurred flag.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.djvureader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import djvu.DjvuPageView;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;

import viewer.BasePdfView;

public class DjvuViewer extends BasePdfView {

    public DjvuViewer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public final void hideLayout(LinearLayout linearLayout) {
        // GONE also frees the layout's space in its parent, unlike INVISIBLE.
        linearLayout.setVisibility(View.GONE);
    }

    @Override
    public final void onError(Throwable error) {
        if (presenter != null) {
            presenter.handleError();
        } else {
            this.errorOccurred = true;
        }
    }

    @Override
    public final DjvuPageView createPageView(Context context) {
        // Inflate first: the djvuView lookup below only succeeds once djvu_viewer has been
        // attached under doc_container.
        inflate(context, R.layout.djvu_viewer, findViewById(R.id.doc_container));
        return findViewById(R.id.djvuView);
    }
}
