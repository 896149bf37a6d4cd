/*
 * Shows a book's bookmarks as rows of name and page number, each with a more-options button. The
 * adapter works on its own list copied from the constructor argument. removeBookmark and
 * renameBookmark find entries by bookmark id and notify RecyclerView of that position, so only the
 * affected row is redrawn. Each row's holder forwards row taps and menu-button taps to the one
 * BookmarkListener the adapter was built with.
 */
package app.books.list;

import android.content.Context;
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
import java.util.Iterator;
import java.util.List;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.Bookmark;

public class BookmarkAdapter extends RecyclerView.Adapter<BookmarkAdapter.BookmarkItemHolder> {
    /**
     * Shallow copy of the constructor list: removals change only this list, while renames change
     * the BookmarkData objects shared with the caller.
     */
    public final List<Bookmark.BookmarkData> bookmarks;
    public final BookmarkListener listener;

    public BookmarkAdapter(List<Bookmark.BookmarkData> items, BookmarkListener listener) {
        bookmarks = new ArrayList<>(items);
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(BookmarkItemHolder holder, int position) {
        holder.bind(bookmarks.get(position), listener);
    }

    @NonNull
    @Override
    public BookmarkItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_bookmark, parent, false);
        return new BookmarkItemHolder(v);
    }

    /**
     * Removes every entry whose id matches, not just the first; with no match nothing changes and
     * nothing is notified.
     */
    public void removeBookmark(int id) {
        for (Iterator<Bookmark.BookmarkData> iterator = bookmarks.iterator(); iterator.hasNext();) {
            Bookmark.BookmarkData bookmark = iterator.next();
            if (bookmark.getId() == id) {
                // The position is read before the removal because notifyItemRemoved needs the
                // index the row had while it was still shown.
                int index = bookmarks.indexOf(bookmark);
                iterator.remove();
                notifyItemRemoved(index);
            }
        }
    }

    /**
     * Renames every matching entry in place and rebinds its row; the loop changes fields only,
     * never the list's size.
     */
    public void renameBookmark(int id, String name) {
        for (Bookmark.BookmarkData bookmark : bookmarks) {
            if (bookmark.getId() == id) {
                int index = bookmarks.indexOf(bookmark);
                bookmark.setBookmarkName(name);
                notifyItemChanged(index);
            }
        }
    }

    @Override
    public int getItemCount() {
        return bookmarks.size();
    }

    public static class BookmarkItemHolder extends RecyclerView.ViewHolder {
        public final TextView pageText;
        public final TextView nameText;
        public final LinearLayout bookmarkLayout;
        public final ImageView menuButton;

        public BookmarkItemHolder(View v) {
            super(v);
            pageText = v.findViewById(R.id.tv_bookmark_page);
            nameText = v.findViewById(R.id.tv_bookmark_name);
            bookmarkLayout = v.findViewById(R.id.bookmark_layout);
            menuButton = v.findViewById(R.id.iv_bookmark_menu);
        }

        public void bind(Bookmark.BookmarkData bookmark, BookmarkListener listener) {
            Context context = bookmarkLayout.getContext();
            menuButton.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_more_horiz, context.getTheme()));
            nameText.setText(bookmark.getBookmarkName());
            // The stored page number is shown plus one, so a pageNum of 0 displays as 1.
            pageText.setText(String.valueOf(bookmark.getPageNum() + 1));
            // Listeners are set again on each bind so a recycled row reports the bookmark it shows
            // now, not an earlier one.
            bookmarkLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(bookmark);
                }
            });
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onMenuClick(bookmark, menuButton);
                }
            });
        }
    }

    /**
     * onMenuClick receives the menu button so the receiver can anchor a popup to it.
     */
    public interface BookmarkListener {
        void onItemClick(Bookmark.BookmarkData bookmark);
        void onMenuClick(Bookmark.BookmarkData bookmark, View actionMenuItemView);
    }
}
