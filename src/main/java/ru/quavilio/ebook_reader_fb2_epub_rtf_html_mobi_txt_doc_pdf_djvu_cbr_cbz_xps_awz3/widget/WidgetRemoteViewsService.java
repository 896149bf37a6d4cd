/*
 * Supplies the widget list's RemoteViewsFactory, a BookWidgetFactory built from the application
 * context and the binding intent, which carries the widget id.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

import app.widget.BookWidgetFactory;

public class WidgetRemoteViewsService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new BookWidgetFactory(getApplicationContext(), intent);
    }
}
