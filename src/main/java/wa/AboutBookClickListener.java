/*
 * One instance per button, told apart by code; each tap reads the card's current book, so a card
 * with no book ignores taps and a rebound card acts on its new book. Marks (3 to 5) change the
 * book and save it through BookInfoRepository, 7 changes only views, and the other codes need the
 * card's listener.
 */
package wa;

import android.view.View;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import repository.BookInfoRepository;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.AboutBook;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.BookFile;

/**
 * The buttons of an AboutBook card: 0 restore, 1 edit, 2 delete, 3 favourite, 4 read, 5 to read,
 * 6 share, 7 show or hide the format details. The marks are kept at once; the rest goes to the
 * card's listener.
 */
public class AboutBookClickListener implements View.OnClickListener {

    public final AboutBook view;
    public final int code;

    public AboutBookClickListener(AboutBook view, int code) {
        this.view = view;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        BookFile book = view.book;
        if (book == null) {
            return;
        }
        if (code >= 3 && code <= 5) {
            // Selected state leads: it is flipped first and then copied to the book, so the button
            // and the saved mark agree.
            v.setSelected(!v.isSelected());
            if (code == 3) {
                book.setFavorite(v.isSelected());
            } else if (code == 4) {
                book.setBookRead(v.isSelected());
            } else {
                book.setToRead(v.isSelected());
            }
            BookInfoRepository.getInstance().saveMarks(book);
        } else if (code == 7) {
            // The container's visibility holds the open state; GONE and INVISIBLE both count as
            // closed, so the tap opens it.
            boolean expand = view.additionalContainer.getVisibility() != View.VISIBLE;
            view.additionalContainer.setVisibility(expand ? View.VISIBLE : View.GONE);
            // The arrow follows the state: expand-less while open, expand-more while closed.
            view.formatView.setCompoundDrawablesWithIntrinsicBounds(null, null, VectorDrawableCompat.create(view.getResources(),
                    expand ? R.drawable.ic_expand_less : R.drawable.ic_expand_more, view.getContext().getTheme()), null);
        } else if (view.listener != null) {
            // With no listener set, restore, edit, delete and share taps do nothing.
            if (code == 0) {
                view.listener.onRestore(book);
            } else if (code == 1) {
                view.listener.onEdit(book);
            } else if (code == 2) {
                view.listener.onDelete(book);
            } else if (code == 6) {
                view.listener.onShare(book);
            }
        }
    }
}
