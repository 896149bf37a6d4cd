/*
 * Backs a spinner of font names shown as plain text. The closed view shows only the name. The
 * dropdown also colors the entry at selectedPosition with the accent color and every other entry
 * black. Callers update the selection through setSelectedPosition, which redraws all rows, and
 * each item id is its position.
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

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;

public class FontNameAdapter extends BaseAdapter implements SpinnerAdapter {

    public final List<String> fonts;
    /**
     * Defaults to 0, so the first entry is highlighted until a selection is set.
     */
    public int selectedPosition = 0;

    public FontNameAdapter(List<String> fonts) {
        // Copied, so later changes to the caller's list do not change the spinner.
        this.fonts = new ArrayList<>(fonts);
    }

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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A view is inflated only when there is none to recycle.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.font_spinner_item, parent, false);
        }

        TextView textView = convertView.findViewById(R.id.tv_font_spinner);

        String font = fonts.get(position);
        // A null entry leaves whatever text a recycled view already showed.
        if (font != null) {
            textView.setText(font);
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

        // Both branches set a color because dropdown views are recycled; otherwise a reused row
        // could keep the accent color.
        if (position == selectedPosition) {
            textView.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.colorAccent));
        } else {
            textView.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.black));
        }

        return convertView;
    }
}
