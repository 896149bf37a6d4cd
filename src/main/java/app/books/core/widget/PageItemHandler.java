/*
 * Click handler for a panel button that sends text to a TextWidgetExt listener: the current
 * selection, or the widget's content description when nothing is selected.
 */
package app.books.core.widget;

import android.view.View;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.TextWidgetExt;

/** A button of the panel: hands the selected text (the page's, with none selected) to the listener, then closes the panel. */
public final class PageItemHandler implements View.OnClickListener {
    public final TextWidgetExt widget;
    public final TextWidgetExt.TextWidgetListener listener;

    public PageItemHandler(TextWidgetExt widget, TextWidgetExt.TextWidgetListener listener) {
        this.widget = widget;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        final String selected = widget.getSelectedText();
        final String text = selected != null ? selected : widget.getContentDescription();
        // A null listener or empty text sends nothing, yet the selection is still cleared and the
        // navigation hidden below.
        if (listener != null && text != null && !text.isEmpty()) {
            listener.onMessage(text);
        }
        widget.clearSelection();
        widget.hideNavigation();
    }
}
