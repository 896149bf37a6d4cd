/*
 * Lists filter strings, each row showing the part after the last slash as the name and the whole
 * string as the path. Each row also has a delete icon that hands the string to
 * FilterDeleteListener. A tap does not remove the row; the listener's owner must call
 * removeFilter, which drops the first equal entry and notifies the removal. The constructor copies
 * the list, so addFilter and removeFilter never touch the caller's list.
 */
package app.books.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.util.ArrayList;
import java.util.List;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

    public List<String> filters;
    public FilterDeleteListener listener;

    public FilterAdapter(List<String> filters, FilterDeleteListener listener) {
        this.filters = new ArrayList<>(filters);
        this.listener = listener;
    }

    @NonNull
    @Override
    public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_item, parent, false);
        return new FilterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FilterViewHolder holder, int position) {
        holder.bind(filters.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    public void addFilter(String filter) {
        filters.add(filter);
        // New filters go at the end, so the inserted position is the last index.
        notifyItemInserted(filters.size() - 1);
    }

    /**
     * Removes only the first equal entry; later duplicates stay. The break right after the removal
     * stops the for-each before it steps over the changed list, which would otherwise throw
     * ConcurrentModificationException.
     */
    public void removeFilter(String filter) {
        for (String f : filters) {
            if (f.equals(filter)) {
                // indexOf returns -1 when nothing matches, the same value as
                // RecyclerView.NO_POSITION.
                int position = filters.indexOf(f);
                if (position != RecyclerView.NO_POSITION) {
                    filters.remove(f);
                    notifyItemRemoved(position);
                }
                break;
            }
        }
    }


    public interface FilterDeleteListener {
        void onFilterDelete(String filter);
    }

    public static class FilterViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public TextView pathView;
        public ImageView deleteButton;

        public FilterViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.tv_filter_name);
            pathView = itemView.findViewById(R.id.tv_filter_path);
            deleteButton = itemView.findViewById(R.id.iv_filter_delete);
        }

        public void bind(String filter, FilterDeleteListener listener) {

            Context context = nameView.getContext();

            // For "/a/b/Books", lastSlash is 4 and the name shows "Books". Without a slash,
            // lastIndexOf gives -1 and substring(0) shows the whole string.
            int lastSlash = filter.lastIndexOf("/");

            nameView.setText(filter.substring(lastSlash + 1));
            pathView.setText(filter);

            // The icon drawable is created again on every bind.
            Drawable deleteIcon = VectorDrawableCompat.create(context.getResources(),
                    R.drawable.ic_delete, context.getTheme());
            deleteButton.setImageDrawable(deleteIcon);

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Captures this bind's string, so the callback receives the filter value, not
                    // a position.
                    listener.onFilterDelete(filter);
                }
            });
        }
    }
}
