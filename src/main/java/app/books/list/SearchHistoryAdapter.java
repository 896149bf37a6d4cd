/*
 * Shows a list of search queries in reverse of the order given, each row with a history icon and
 * the query text. Tapping anywhere on a row passes that row's query string to
 * HistoryClickListener.
 */
package app.books.list;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;

public class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.SearchHistoryViewHolder> {

    public final List<String> history;
    public final HistoryClickListener listener;

    public SearchHistoryAdapter(List<String> history, HistoryClickListener listener) {
        // Copied so the reverse below leaves the caller's list as it was; [a, b, c] displays as c,
        // b, a.
        this.history = new ArrayList<>(history);
        // reverse list
        if (this.history.size() > 1) {
            // Lists with zero or one entry are left alone, since reversing them changes nothing.
            Collections.reverse(this.history);
        }
        this.listener = listener;
    }

    @NonNull
    @Override
    public SearchHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_search_history, parent, false);
        return new SearchHistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SearchHistoryViewHolder holder, int position) {
        // The position indexes the reversed copy, so row 0 shows the last entry of the original
        // list.
        holder.bind(history.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return history.size();
    }

    public static class SearchHistoryViewHolder extends RecyclerView.ViewHolder {

        public final ImageView iconView;
        public final TextView textView;
        public final LinearLayout itemLayout;

        public SearchHistoryViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_search_history);
            textView = itemView.findViewById(R.id.tv_search_history);
            itemLayout = itemView.findViewById(R.id.item_layout);
        }

        public void bind(String query, HistoryClickListener listener) {
            // The icon drawable is created again on every bind, using the view's own theme.
            Drawable searchIcon = VectorDrawableCompat.create(iconView.getResources(),
                    R.drawable.ic_search_history, iconView.getContext().getTheme());
            iconView.setImageDrawable(searchIcon);

            textView.setText(query);

            // The listener sits on the whole item layout, so a tap on either the icon or the text
            // counts.
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Captures this bind's query string rather than a position.
                    listener.onHistoryClick(query);
                }
            });
        }

    }

    public interface HistoryClickListener {
        void onHistoryClick(String query);
    }

}
