/*
 * Screen is an annotation holding five int constants; it can mark the int fields and parameters
 * that hold them, and code names a screen as Screen.MAIN and the like.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.reader.base;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The document viewer; what stays of it here is the list of its screens. */
final class DocViewer {

    /**
     * Source retention only: at runtime screens are the plain ints 0 to 4.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface Screen {

        int MAIN = 0;
        int SEARCH_HISTORY = 1;
        int SEARCH_RESULT = 2;
        int INFORMATION = 3;
        int LOADING = 4;
    }
}
