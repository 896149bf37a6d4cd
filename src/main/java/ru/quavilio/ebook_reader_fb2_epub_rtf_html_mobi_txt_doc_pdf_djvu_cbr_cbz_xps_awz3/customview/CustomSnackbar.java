/*
 * Snackbar-style bar, inflated from its own layout, with a message text and a tappable action
 * text.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;

import wa.SnackbarActionListener;

public class CustomSnackbar extends RelativeLayout {
    public TextView messageView;
    public TextView actionView;

    public CustomSnackbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.custom_snackbar, this);
        this.messageView = findViewById(R.id.snack_text);
        this.actionView = findViewById(R.id.snack_action);
    }

    /**
     * Overloads rather than overrides View.setOnClickListener. Only the action text gets the
     * handler, and a tap calls onAction with no arguments.
     */
    public void setOnClickListener(SnackbarActionListener listener) {
        this.actionView.setOnClickListener(v -> listener.onAction());
    }
}
