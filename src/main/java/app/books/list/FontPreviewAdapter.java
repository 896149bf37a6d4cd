/*
 * Backs a spinner of font names in which each entry is drawn in its own typeface from FontCache,
 * picked by position. Positions 1 to 9 map to specific typefaces, while 0 and any position past 9
 * use the PT Sans default, so the list order must match the switch. The dropdown also colors the
 * entry at selectedPosition with the accent color and the rest black. setSelectedPosition redraws
 * every row.
 */
package app.books.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import app.storage.FontCache;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;

public class FontPreviewAdapter extends BaseAdapter implements SpinnerAdapter {

    /**
     * Typefaces are picked by index, not by name. Reordering this list changes which face each
     * name is drawn in.
     */
    public final List<String> fonts;
    public int selectedPosition = 0;

    public FontPreviewAdapter(List<String> fonts) {
        this.fonts = new ArrayList<>(fonts);
    }

    /**
     * notifyDataSetChanged redraws all rows, so the previously selected row goes back to black.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return fonts.size();
    }

    @Override
    public Object getItem(int position) {
        return fonts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is simply the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.font_spinner_item, parent, false);
        }

        TextView textView = convertView.findViewById(R.id.tv_font_spinner);

        String font = fonts.get(position);
        if (font != null) {
            // A null entry keeps whatever text a recycled view held.
            textView.setText(font);
        }

        // For example, position 3 gets getAlice(), while position 0 or 12 falls to getPtSans().
        // The typeface is set on every call because a recycled view may still carry another row's
        // face.
        switch (position) {
            case 1:
                textView.setTypeface(FontCache.getInstance().getMerriweather());
                break;
            case 2:
                textView.setTypeface(FontCache.getInstance().getRobotoSlab());
                break;
            case 3:
                textView.setTypeface(FontCache.getInstance().getAlice());
                break;
            case 4:
                textView.setTypeface(FontCache.getInstance().getNotoSerif());
                break;
            case 5:
                textView.setTypeface(FontCache.getInstance().getComfortaa());
                break;
            case 6:
                textView.setTypeface(FontCache.getInstance().getRoboto());
                break;
            case 7:
                textView.setTypeface(FontCache.getInstance().getRobotoCondensed());
                break;
            case 8:
                textView.setTypeface(FontCache.getInstance().getNotoSansDevanagari());
                break;
            case 9:
                textView.setTypeface(FontCache.getInstance().getNotoSansBengali());
                break;
            default:
                textView.setTypeface(FontCache.getInstance().getPtSans());
                break;
        }

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.font_spinner_item, parent, false);
        }

        TextView textView = convertView.findViewById(R.id.tv_font_spinner);

        String font = fonts.get(position);
        if (font != null) {
            textView.setText(font);
        }

        // Both branches set a color so recycled dropdown rows do not keep a stale highlight.
        if (position == selectedPosition) {
            textView.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.colorAccent));
        } else {
            textView.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.black));
        }

        // This mapping repeats the one in getView. A change in one must be made in the other, or
        // the closed spinner and the dropdown show an entry in different faces.
        switch (position) {
            case 1:
                textView.setTypeface(FontCache.getInstance().getMerriweather());
                break;
            case 2:
                textView.setTypeface(FontCache.getInstance().getRobotoSlab());
                break;
            case 3:
                textView.setTypeface(FontCache.getInstance().getAlice());
                break;
            case 4:
                textView.setTypeface(FontCache.getInstance().getNotoSerif());
                break;
            case 5:
                textView.setTypeface(FontCache.getInstance().getComfortaa());
                break;
            case 6:
                textView.setTypeface(FontCache.getInstance().getRoboto());
                break;
            case 7:
                textView.setTypeface(FontCache.getInstance().getRobotoCondensed());
                break;
            case 8:
                textView.setTypeface(FontCache.getInstance().getNotoSansDevanagari());
                break;
            case 9:
                textView.setTypeface(FontCache.getInstance().getNotoSansBengali());
                break;
            default:
                textView.setTypeface(FontCache.getInstance().getPtSans());
                break;
        }

        return convertView;
    }

}
