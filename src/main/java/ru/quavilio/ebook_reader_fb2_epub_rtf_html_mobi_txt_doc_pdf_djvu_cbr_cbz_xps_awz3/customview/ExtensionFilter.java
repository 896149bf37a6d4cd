/*
 * Format filter panel of selectable labels. Tapping a label toggles it into or out of
 * selectedFormats and at once recounts how many library books match. Matching happens in suits,
 * which compares lowercased path endings with each selected label's extensions; with nothing
 * selected, the count is the whole library. Taps on the panel itself, the format items, cancel and
 * apply all go through FormatClickListener instances that differ only by an integer code. The
 * optional FilterListener is stored for the host.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.BookFile;

import wa.FormatClickListener;
import wa.FilterListener;

import repository.BookInfoRepository;

/**
 * selectedFormats holds the displayed labels of the selected items. updateCount matches those
 * labels against file extensions, so the labels must stay exactly as spelled in the switch of suits.
 */
public class ExtensionFilter extends LinearLayout {
    public TextView countView;
    public TextView pdfItem;
    public TextView fb2Item;
    public TextView djvuItem;
    public TextView wordItem;
    public TextView epubItem;
    public TextView docItem;
    public TextView docxItem;
    public TextView mobiItem;
    public TextView rtfItem;
    public TextView txtItem;
    public TextView chmItem;
    public TextView odtItem;
    public TextView azwItem;
    public TextView comicItem;
    public TextView cbrItem;
    public TextView cbzItem;
    /**
     * Kept in insertion order without duplicates, since toggleItem checks contains before each add
     * and remove.
     */
    public final ArrayList<String> selectedFormats = new ArrayList<>();
    public FilterListener listener;

    public ExtensionFilter(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        inflate(context, R.layout.extension_filter, this);

        // Codes across the panel run from 0 to 18 with none repeated. The root has 10, the sixteen
        // format items have 11 to 18 and 0 to 7, cancel has 8 and apply has 9.
        this.setOnClickListener(new FormatClickListener(this, 10));

// Binding cancel button
        TextView cancel = findViewById(R.id.tvExtensionFilterCancel);
// Binding apply button
        TextView apply = findViewById(R.id.tvExtensionFilterApply);
// Binding count information
        this.countView = findViewById(R.id.tvExtensionFilterCount);
// Binding format items
        this.pdfItem = findViewById(R.id.tvExtensionFilterItemPDF);
        this.fb2Item = findViewById(R.id.tvExtensionFilterItemFB2);
        this.djvuItem = findViewById(R.id.tvExtensionFilterItemDJVU);
        this.wordItem = findViewById(R.id.tvExtensionFilterItemWORD);
        this.epubItem = findViewById(R.id.tvExtensionFilterItemEPUB);
        this.docItem = findViewById(R.id.tvExtensionFilterItemDOC);
        this.docxItem = findViewById(R.id.tvExtensionFilterItemDOCX);
        this.mobiItem = findViewById(R.id.tvExtensionFilterItemMOBI);
        this.rtfItem = findViewById(R.id.tvExtensionFilterItemRTF);
        this.txtItem = findViewById(R.id.tvExtensionFilterItemTXT);
        this.chmItem = findViewById(R.id.tvExtensionFilterItemCHM);
        this.odtItem = findViewById(R.id.tvExtensionFilterItemODT);
        this.azwItem = findViewById(R.id.tvExtensionFilterItemAZW);
        this.comicItem = findViewById(R.id.tvExtensionFilterItemCOMIC);
        this.cbrItem = findViewById(R.id.tvExtensionFilterItemCBR);
        this.cbzItem = findViewById(R.id.tvExtensionFilterItemCBZ);

        /*
         * Click listeners for format items
         * */
        this.djvuItem.setOnClickListener(new FormatClickListener(this, 11));
        this.pdfItem.setOnClickListener(new FormatClickListener(this, 12));
        this.fb2Item.setOnClickListener(new FormatClickListener(this, 13));
        this.wordItem.setOnClickListener(new FormatClickListener(this, 14));
        this.epubItem.setOnClickListener(new FormatClickListener(this, 15));
        this.docItem.setOnClickListener(new FormatClickListener(this, 16));
        this.docxItem.setOnClickListener(new FormatClickListener(this, 17));
        this.mobiItem.setOnClickListener(new FormatClickListener(this, 18));
        this.rtfItem.setOnClickListener(new FormatClickListener(this, 0));
        this.txtItem.setOnClickListener(new FormatClickListener(this, 1));
        this.chmItem.setOnClickListener(new FormatClickListener(this, 2));
        this.odtItem.setOnClickListener(new FormatClickListener(this, 3));
        this.azwItem.setOnClickListener(new FormatClickListener(this, 4));
        this.comicItem.setOnClickListener(new FormatClickListener(this, 5));
        this.cbrItem.setOnClickListener(new FormatClickListener(this, 6));
        this.cbzItem.setOnClickListener(new FormatClickListener(this, 7));

// Canceling filter
        cancel.setOnClickListener(new FormatClickListener(this, 8));

// Apply filter
        apply.setOnClickListener(new FormatClickListener(this, 9));

    }

    /**
     * Flips the item's selected state, mirrors it in the list under the item's visible text, then
     * recounts. Tapping PDF twice adds "PDF" and then removes it; the list is left empty, so the
     * count goes back to the whole library.
     */
    public static void toggleItem(ExtensionFilter view, TextView item) {
        ArrayList<String> selectedFormats = view.selectedFormats;
        if (item.isSelected()) {
            item.setSelected(false);
            String format = item.getText().toString();
            if (selectedFormats.contains(format)) {
                selectedFormats.remove(format);
            }
        } else {
            item.setSelected(true);
            String format = item.getText().toString();
            if (!selectedFormats.contains(format)) {
                selectedFormats.add(format);
            }
        }
        view.updateCount();
    }

    /*
     * Update count of files
     * */
    public final void updateCount() {
        int count = 0;
        // Counts over a copy of the repository's book list instead of walking the shared list
        // itself.
        ArrayList<BookFile> books = new ArrayList<>(BookInfoRepository.getInstance().books);
        // An empty selection means no filter, so the total is shown rather than zero.
        if (selectedFormats.size() == 0) {
            this.countView.setText(String.valueOf(books.size()));
            return;
        }
        for (BookFile book : books) {
            if (suits(book.getPath(), selectedFormats)) {
                count++;
            }
        }

        this.countView.setText(String.valueOf(count));
    }

    /** Whether a book's path is of one of the formats (labels), whatever the case of its extension. */
    public static boolean suits(String path, List<String> formats) {
        // Lowercasing the path lets "Story.PDF" match. The labels are compared case-sensitively,
        // so a label "pdf" would fall to default.
        path = path.toLowerCase();
        boolean suit = false;
        // Returns at the first matching label; an empty list returns the initial false. Example:
        // "/books/Story.DOCX" with ["PDF", "WORD"] becomes "/books/story.docx", fails PDF, matches
        // WORD through .docx and returns true.
        for (String format : formats) {
            switch (format) {
                case "AZW":
                    // AZW also accepts .azw3 files.
                    suit = path.endsWith(".azw") || path.endsWith(".azw3");
                    break;
                case "CBR":
                    suit = path.endsWith(".cbr");
                    break;
                case "CBZ":
                    suit = path.endsWith(".cbz");
                    break;
                case "CHM":
                    suit = path.endsWith(".chm");
                    break;
                case "DOC":
                    // DOC checks ".doc" only, so a .docx file is matched only by DOCX or WORD.
                    suit = path.endsWith(".doc");
                    break;
                case "FB2":
                    suit = path.endsWith(".fb2");
                    break;
                case "ODT":
                    suit = path.endsWith(".odt");
                    break;
                case "PDF":
                    suit = path.endsWith(".pdf");
                    break;
                case "RTF":
                    suit = path.endsWith(".rtf");
                    break;
                case "TXT":
                    suit = path.endsWith(".txt");
                    break;
                case "DJVU":
                    suit = path.endsWith(".djvu");
                    break;
                case "DOCX":
                    suit = path.endsWith(".docx");
                    break;
                case "EPUB":
                    suit = path.endsWith(".epub");
                    break;
                case "MOBI":
                    suit = path.endsWith(".mobi");
                    break;
                case "WORD":
                    // WORD and COMIC are group labels covering several extensions. Overlap with
                    // the single labels does no harm, since any one match is enough.
                    suit = path.endsWith(".rtf") || path.endsWith(".doc") || path.endsWith(".docx");
                    break;
                case "COMIC":
                    suit = path.endsWith(".cbr") || path.endsWith(".cbz");
                    break;
                default:
                    suit = false;
                    break;
            }
            if (suit) {
                break;
            }
        }
        return suit;
    }

    /*
     * Set listener for selecting filter options
     * */
    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

}
