/*
 * The item array is rebuilt on each tap with its index equal to code, so a format code maps
 * straight to its TextView; slots 8 to 10 are null because those codes are handled before any
 * indexing. Clear, apply and toggle all work on the filter's selectedFormats.
 */
package wa;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.ExtensionFilter;

/**
 * The taps of an ExtensionFilter: a format item (0-7, 11-18) toggles it, 8 clears the choice and
 * cancels, 9 applies it, 10 (the panel itself) only keeps the tap from the views below.
 */
public class FormatClickListener implements View.OnClickListener {

    public final ExtensionFilter view;
    public final int code;

    public FormatClickListener(ExtensionFilter view, int code) {
        this.view = view;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        // Order must match the codes given to the buttons: rtf 0 through cbz 7, then djvu 11
        // through mobi 18.
        TextView[] items = {view.rtfItem, view.txtItem, view.chmItem, view.odtItem, view.azwItem, view.comicItem,
                view.cbrItem, view.cbzItem, null, null, null, view.djvuItem, view.pdfItem, view.fb2Item, view.wordItem,
                view.epubItem, view.docItem, view.docxItem, view.mobiItem};
        if (code == 8) {
            for (TextView item : items) {
                if (item != null) {
                    item.setSelected(false);
                }
            }
            view.selectedFormats.clear();
            view.updateCount();
            if (view.listener != null) {
                view.listener.onCancel();
            }
        } else if (code == 9) {
            if (view.listener != null) {
                // A copy goes out, so a later clear of selectedFormats leaves the listener's list
                // intact.
                view.listener.onApply(new ArrayList<>(view.selectedFormats));
            }
        } else if (code != 10) {
            ExtensionFilter.toggleItem(view, items[code]);
        }
    }
}
