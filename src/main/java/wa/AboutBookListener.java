/*
 * AboutBookClickListener calls the first four with the card's bound book; onFileMenu takes one
 * file's path and the view to anchor its menu to.
 */
package wa;

import android.view.View;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.BookFile;

/** The actions of an AboutBook card that its host carries out. */
public interface AboutBookListener {
    void onRestore(BookFile book);

    void onEdit(BookFile book);

    void onDelete(BookFile book);

    void onShare(BookFile book);

    /** The menu of one of the book's files. */
    void onFileMenu(String path, View anchor);
}
