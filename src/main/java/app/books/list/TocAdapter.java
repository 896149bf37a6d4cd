/*
 * Flattens a tree of PageNumber entries into one list for a ListView, keeping each entry's depth
 * in a parallel list. getView indents each title by its depth and looks up the start page in
 * paragraphToPage by the entry's paragraph index. selectEntry sets the marked entry and scrolls to
 * it, and onItemClick passes the tapped entry's paragraph to the listener.
 */
package app.books.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.ebook.util.AppUtils;
import reader.core.pages.PageNumber;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;

/**
 * The table of contents as one list: each entry under its parent, indented by its depth, with the
 * page it starts on. A tap hands the entry's paragraph to the listener; the current entry is
 * marked.
 */
public class TocAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    /**
     * May be null; then no page numbers are shown.
     */
    public final HashMap<Integer, Integer> paragraphToPage;
    public final List<PageNumber> entries = new ArrayList<>();
    /**
     * Same size and order as entries: depths.get(i) is the nesting level of entries.get(i).
     */
    public final List<Integer> depths = new ArrayList<>();
    public final OnPageSelectedListener listener;
    public PageNumber current;

    public TocAdapter(HashMap<Integer, Integer> paragraphToPage, List<PageNumber> items, OnPageSelectedListener listener) {
        this.paragraphToPage = paragraphToPage;
        this.listener = listener;
        add(items, 0);
    }

    /**
     * Walks depth-first, parent before children: A with children A1 and A2, then B, gives A(0),
     * A1(1), A2(1), B(0). It is final because the constructor calls it.
     */
    public final void add(List<PageNumber> items, int depth) {
        for (PageNumber entry : items) {
            entries.add(entry);
            depths.add(depth);
            add(entry.children, depth + 1);
        }
    }

    /** Marks the entry (none for null) and scrolls the list to it. */
    public void selectEntry(ListView list, PageNumber entry) {
        current = entry;
        notifyDataSetChanged();
        // contains and indexOf use equals, while getView marks by identity. A null or unknown
        // entry clears the mark without scrolling.
        if (entries.contains(entry)) {
            list.setSelection(entries.indexOf(entry));
        }
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.toc_item, parent, false);
        }
        PageNumber entry = entries.get(position);
        TextView title = convertView.findViewById(R.id.tv_toc_title);
        TextView page = convertView.findViewById(R.id.tv_toc_page);
        title.setText(entry.label);
        // Uses 16 dp per level, so a title at depth 2 starts 32 dp in.
        title.setPaddingRelative(AppUtils.dpToPx(16 * depths.get(position)), 0, 0, 0);
        Integer number = entry.index == null || paragraphToPage == null ? null : paragraphToPage.get(entry.index);
        page.setText(number == null ? "" : String.valueOf(number));
        // Other rows are reset to no background, since a recycled view may still carry the mark.
        convertView.setBackgroundResource(entry == current ? R.color.selected_item : 0);
        return convertView;
    }

    /** An entry without a paragraph of its own (null or -1) leads nowhere. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Integer paragraph = entries.get(position).index;
        if (paragraph != null && paragraph >= 0) {
            listener.onPageSelected(paragraph);
        }
    }

    public interface OnPageSelectedListener {
        void onPageSelected(int paragraph);
    }
}
