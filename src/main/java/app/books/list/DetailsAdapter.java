/*
 * Drives a fixed three-section list of book details: the table of contents, bookmarks and quotes.
 * Each position's section number is also its view type. The outer adapter only stores state (toc,
 * bookmarkIndex, quoteIndex, title, author) and signals changes with notifyItemChanged. A call
 * without a payload rebuilds that section's inner list from scratch, looking up bookmark or quote
 * data by index in PreferenceStore. A payload (the string CLEAR, or a rename, removal or
 * note-change carrier) lets the matching holder patch its inner BookmarkAdapter or QuoteAdapter
 * without replacing it. User actions from all sections leave through one DetailsListener.
 */
package app.books.list;

import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.ebook.util.Dialogs;
import app.storage.PreferenceStore;
import reader.core.pages.PageNumber;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.BookQuote;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.Bookmark;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.TocFile;

public class DetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final DetailsListener listener;
    public TocFile toc = null;
    /**
     * Index into PreferenceStore's bookmark list for the current book; -1 means none and makes the
     * bookmarks section show its placeholder. quoteIndex follows the same rule for the quote list.
     */
    public int bookmarkIndex = -1;
    public int quoteIndex = -1;
    /**
     * Section numbers in display order: 0 for contents, 1 for bookmarks, 2 for quotes. The notify
     * calls in this class use the fixed positions 0, 1 and 2, which match these values only while
     * the list keeps this order.
     */
    public final List<Integer> sections;
    public String bookTitle;
    public String bookAuthor;

    public DetailsAdapter(DetailsListener detailsListener) {
        listener = detailsListener;
        sections = new ArrayList<>() {{
            add(0);
            add(1);
            add(2);
        }};
    }

    /**
     * Resets every field and sends CLEAR to all three sections, which only detach their inner
     * adapters. Placeholder visibility is left as it was, and nothing is rebuilt.
     */
    public void clear() {
        bookTitle = null;
        bookAuthor = null;
        toc = null;
        bookmarkIndex = -1;
        quoteIndex = -1;
        notifyItemChanged(0, "CLEAR");
        notifyItemChanged(1, "CLEAR");
        notifyItemChanged(2, "CLEAR");
    }

    /**
     * Only sends a payload. The bookmarks holder removes the row from its adapter's copy and
     * switches to the placeholder once none remain; with no inner adapter attached, the payload is
     * dropped.
     */
    public void removeBookmark(int id) {
        notifyItemChanged(1, new BookmarkRemoval(id));
    }

    public void removeQuote(int id) {
        notifyItemChanged(2, new QuoteRemoval(id));
    }

    /**
     * Notifies without a payload, so the bookmarks section is rebuilt from PreferenceStore using
     * the new index.
     */
    public void setBookmarkIndex(int bookmarkIndex) {
        this.bookmarkIndex = bookmarkIndex;
        notifyItemChanged(1);
    }

    /**
     * bookmarkId is the bookmark's id, not a list position.
     */
    public void renameBookmark(int bookmarkId, String name) {
        // Sent as a payload so the inner BookmarkAdapter is kept and only the rows with that id
        // are rebound.
        notifyItemChanged(1, new BookmarkRename(bookmarkId, name));
    }

    /**
     * Patched through a QuoteNoteChange payload, which QuoteAdapter.updateNote applies to every
     * quote with that id.
     */
    public void updateQuoteNote(int quoteId, String note) {
        notifyItemChanged(2, new QuoteNoteChange(quoteId, note));
    }

    /**
     * Title and author are stored for the quote adapter's share text; the full rebind of the
     * quotes section picks up all three values.
     */
    public void setBookInfo(String bookTitle, String bookAuthor, int quoteIndex) {
        this.bookTitle = bookTitle;
        this.bookAuthor = bookAuthor;
        this.quoteIndex = quoteIndex;
        notifyItemChanged(2);
    }

    /**
     * Full rebind of section 0; a null toc, or one whose getToc() is null, shows the contents
     * placeholder.
     */
    public void setToc(TocFile toc) {
        this.toc = toc;
        notifyItemChanged(0);
    }

    @Override
    public int getItemCount() {
        return sections.size();
    }

    @Override
    public int getItemViewType(int position) {
        return sections.get(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // This variant passes null payloads, which every holder treats as a full rebuild.
        switch (sections.get(position)) {
            case 0 -> ((TocHolder) holder).bind(toc, null, listener);
            case 1 -> ((BookmarksHolder) holder).bind(bookmarkIndex, null, listener);
            case 2 -> ((QuotesHolder) holder).bind(quoteIndex, null, listener, bookTitle, bookAuthor);
        }
    }

    /**
     * A plain notifyItemChanged without a payload arrives here with an empty payload list, which
     * also leads to a full rebuild.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        switch (sections.get(position)) {
            case 0 -> ((TocHolder) holder).bind(toc, payloads, listener);
            case 1 -> ((BookmarksHolder) holder).bind(bookmarkIndex, payloads, listener);
            case 2 -> ((QuotesHolder) holder).bind(quoteIndex, payloads, listener, bookTitle, bookAuthor);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // viewType is the section number from getItemViewType; 0, and any value other than 1 or 2,
        // gets the contents layout.
        switch (viewType) {
            case 1 -> {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pager_details_bookmark_item, parent, false);
                holder = new BookmarksHolder(view);
            }
            case 2 -> {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pager_details_quotes_item, parent, false);
                holder = new QuotesHolder(view);
            }
            default -> {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pager_details_toc_item, parent, false);
                holder = new TocHolder(view);
            }
        }
        return holder;
    }

    public static class TocHolder extends RecyclerView.ViewHolder {
        public final ListView tocList;
        public final TextView placeholder;

        public TocHolder(@NonNull View itemView) {
            super(itemView);
            tocList = itemView.findViewById(R.id.lv_details_toc);
            placeholder = itemView.findViewById(R.id.tv_details_toc_placeholder);
        }

        /**
         * The only payload this adapter sends to position 0 is the string CLEAR, so every payload
         * is cast to String.
         */
        public void bind(TocFile toc, List<Object> payloads, DetailsListener listener) {
            if (payloads != null && payloads.size() > 0) {
                for (var payload : payloads) {
                    if (((String) payload).equals("CLEAR")) {
                        tocList.setAdapter(null);
                        tocList.setOnItemClickListener(null);
                    }
                }
            } else {
                // Drops the previous TocAdapter before deciding what to show, so each full bind
                // starts from an empty list.
                tocList.setAdapter(null);
                if (toc != null && toc.getToc() != null) {
                    tocList.setVisibility(View.VISIBLE);
                    placeholder.setVisibility(View.GONE);
                    // Entries come from toc.getToc().items, with toc.getMap() passed alongside; a
                    // selected entry's paragraph goes to DetailsListener.onTocItemSelected.
                    TocAdapter adapter = new TocAdapter(toc.getMap(), toc.getToc().items, new TocAdapter.OnPageSelectedListener() {
                        @Override
                        public void onPageSelected(int paragraph) {
                            listener.onTocItemSelected(paragraph);
                        }
                    });
                    tocList.setAdapter(adapter);
                    // The same adapter also serves as the list's item click listener.
                    tocList.setOnItemClickListener(adapter);

                    PageNumber currentEntry;
                    // null or -1 means there is no current position, and selectEntry then gets null.
                    if (toc.getCurrentReference() != null && toc.getCurrentReference() != -1) {
                        currentEntry = toc.getToc().findEntry(toc.getCurrentReference());
                    } else currentEntry = null;
                    adapter.selectEntry(tocList, currentEntry);
                } else {
                    tocList.setVisibility(View.GONE);
                    placeholder.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public static class BookmarksHolder extends RecyclerView.ViewHolder {
        public final RecyclerView bookmarkList;
        public final TextView placeholder;

        public BookmarksHolder(@NonNull View itemView) {
            super(itemView);
            placeholder = itemView.findViewById(R.id.tv_details_bookmark_placeholder);
            bookmarkList = itemView.findViewById(R.id.rv_details_bookmarks);
            bookmarkList.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
        }

        /**
         * Payloads are applied in the order they arrive; strings other than CLEAR and payloads of
         * any other type are ignored.
         */
        public void bind(int bookmarkIndex, List<Object> payloads, DetailsListener listener) {
            if (payloads != null && payloads.size() > 0) {
                for (var payload : payloads) {
                    if (payload instanceof String) {
                        switch ((String) payload) {
                            case "CLEAR" -> bookmarkList.setAdapter(null);
                        }
                    } else if (payload instanceof BookmarkRename) {
                        BookmarkRename bookmarkRename = (BookmarkRename) payload;
                        if (bookmarkList.getAdapter() != null) {
                            ((BookmarkAdapter) bookmarkList.getAdapter()).renameBookmark(bookmarkRename.getBookmarkId(), bookmarkRename.getName());
                        }
                    } else if (payload instanceof BookmarkRemoval) {
                        BookmarkRemoval bookmarkRemoval = (BookmarkRemoval) payload;
                        // A removal that arrives after CLEAR, or before the first full bind, finds
                        // no adapter and is skipped.
                        if (bookmarkList.getAdapter() == null) continue;
                        ((BookmarkAdapter) bookmarkList.getAdapter()).removeBookmark(bookmarkRemoval.getBookmarkId());
                        // Visibility is checked again after each removal, so deleting the last
                        // bookmark swaps the list for the placeholder.
                        if (bookmarkList.getAdapter().getItemCount() > 0) {
                            bookmarkList.setVisibility(View.VISIBLE);
                            placeholder.setVisibility(View.GONE);
                        } else {
                            bookmarkList.setVisibility(View.GONE);
                            placeholder.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                // Changed items are rebound in place instead of being cross-faded with a copy
                RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator() {
                    @Override
                    public boolean canReuseUpdatedViewHolder(@NonNull RecyclerView.ViewHolder viewHolder) {
                        return true;
                    }
                };
                bookmarkList.setItemAnimator(itemAnimator);
                // Detaching first means a -1 index leaves no earlier bookmarks attached behind the
                // placeholder.
                bookmarkList.setAdapter(null);
                if (bookmarkIndex == -1) {
                    bookmarkList.setVisibility(View.GONE);
                    placeholder.setVisibility(View.VISIBLE);
                } else {
                    // Here bookmarkIndex must be a valid index into PreferenceStore's bookmark
                    // list; BookmarkAdapter copies that Bookmark's list.
                    Bookmark bookmark = PreferenceStore.getInstance().getBookmarks().get(bookmarkIndex);
                    BookmarkAdapter adapter = new BookmarkAdapter(bookmark.getBookmarkList(), new BookmarkAdapter.BookmarkListener() {
                        @Override
                        public void onItemClick(Bookmark.BookmarkData bookmark) {
                            // Only the page number leaves this section; with a null listener, taps
                            // do nothing.
                            if (listener != null) listener.onBookmarkClick(bookmark.getPageNum());
                        }

                        @Override
                        public void onMenuClick(Bookmark.BookmarkData bookmark, View actionMenuItemView) {
                            showBookmarkMenu(bookmark, actionMenuItemView, listener);
                        }
                    });
                    bookmarkList.setAdapter(adapter);
                    // An attached adapter with no bookmarks still shows the placeholder: an empty
                    // list gives getItemCount() 0 and hides the RecyclerView.
                    if (bookmarkList.getAdapter() != null) {
                        if (bookmarkList.getAdapter().getItemCount() > 0) {
                            bookmarkList.setVisibility(View.VISIBLE);
                            placeholder.setVisibility(View.GONE);
                        } else {
                            bookmarkList.setVisibility(View.GONE);
                            placeholder.setVisibility(View.VISIBLE);
                        }
                    } else {
                        bookmarkList.setVisibility(View.GONE);
                        placeholder.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        public final void showBookmarkMenu(Bookmark.BookmarkData bookmark, View actionMenuItemView, DetailsListener listener) {
            // Without an anchor view the popup cannot be placed, so the call returns without
            // showing anything.
            if (actionMenuItemView == null) return;
            PopupMenu popupMenu = new PopupMenu(actionMenuItemView.getContext(), actionMenuItemView);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        // Edit opens the update dialog; this holder changes the visible name only
                        // when a BookmarkRename payload arrives.
                        case R.id.menu_bookmark_edit ->
                                Dialogs.getInstance().showUpdateBookmarkDialog(actionMenuItemView.getContext(), bookmark, true);
                        case R.id.menu_bookmark_delete -> {
                            // Delete only reports the id; the row stays until removeBookmark on
                            // the outer adapter sends a BookmarkRemoval payload.
                            if (listener != null) listener.onBookmarkDelete(bookmark.getId());
                        }
                    }
                    // Returning true marks every click, including unlisted item ids, as handled.
                    return true;
                }
            });
            popupMenu.inflate(R.menu.bookmark_menu);
            // Shown through MenuPopupHelper so that the menu icons are displayed
            MenuPopupHelper menuPopupHelper = new MenuPopupHelper(actionMenuItemView.getContext(), (MenuBuilder) popupMenu.getMenu(), actionMenuItemView);
            menuPopupHelper.setForceShowIcon(true);
            menuPopupHelper.show();
        }
    }

    public static class QuotesHolder extends RecyclerView.ViewHolder {
        public final RecyclerView quoteList;
        public final TextView placeholder;

        public QuotesHolder(@NonNull View itemView) {
            super(itemView);
            placeholder = itemView.findViewById(R.id.tv_details_quote_placeholder);
            quoteList = itemView.findViewById(R.id.rv_details_quote);
            quoteList.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
        }

        /**
         * Mirrors the bookmarks holder. CLEAR detaches the adapter, QuoteRemoval drops rows and
         * checks visibility again, and QuoteNoteChange updates a note in place; each is skipped
         * when no adapter is attached.
         */
        public void bind(int quoteIndex, List<Object> payloads, DetailsListener listener, String bookTitle, String bookAuthor) {
            if (payloads != null && payloads.size() > 0) {
                for (var payload : payloads) {
                    if (payload instanceof String) {
                        switch ((String) payload) {
                            case "CLEAR" -> quoteList.setAdapter(null);
                        }
                    } else if (payload instanceof QuoteRemoval) {
                        QuoteRemoval quoteRemoval = (QuoteRemoval) payload;
                        if (quoteList.getAdapter() != null) {
                            ((QuoteAdapter) quoteList.getAdapter()).removeQuote(quoteRemoval.getQuoteId());
                            if (quoteList.getAdapter().getItemCount() > 0) {
                                quoteList.setVisibility(View.VISIBLE);
                                placeholder.setVisibility(View.GONE);
                            } else {
                                quoteList.setVisibility(View.GONE);
                                placeholder.setVisibility(View.VISIBLE);
                            }
                        }
                    } else if (payload instanceof QuoteNoteChange) {
                        QuoteNoteChange quoteNoteChange = (QuoteNoteChange) payload;
                        if (quoteList.getAdapter() != null) {
                            ((QuoteAdapter) quoteList.getAdapter()).updateNote(quoteNoteChange.getQuoteId(), quoteNoteChange.getNote());
                        }
                    }
                }
            } else {
                // Changed items are rebound in place instead of being cross-faded with a copy
                RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator() {
                    @Override
                    public boolean canReuseUpdatedViewHolder(@NonNull RecyclerView.ViewHolder viewHolder) {
                        return true;
                    }
                };
                quoteList.setItemAnimator(itemAnimator);
                quoteList.setAdapter(null);
                // -1 means this book has no quote entry, so the placeholder is shown.
                if (quoteIndex == -1) {
                    quoteList.setVisibility(View.GONE);
                    placeholder.setVisibility(View.VISIBLE);
                } else {
                    // quoteIndex must be valid for PreferenceStore's quote list; title and author
                    // are handed to QuoteAdapter for its share text.
                    BookQuote bookQuote = PreferenceStore.getInstance().getBookQuotes().get(quoteIndex);
                    QuoteAdapter adapter = new QuoteAdapter(bookTitle, bookAuthor, bookQuote.getQuotes(), new QuoteAdapter.QuoteListener() {
                        @Override
                        public void onDelete(int quoteId) {
                            // Deletion is reported by id only; the row disappears when removeQuote
                            // on the outer adapter sends a QuoteRemoval payload.
                            if (listener != null) listener.onQuoteDelete(quoteId);
                        }

                        @Override
                        public void onItemClick(String quote) {
                            if (listener != null) listener.onQuoteClick(quote);
                        }
                    });
                    quoteList.setAdapter(adapter);
                    if (quoteList.getAdapter() != null) {
                        if (quoteList.getAdapter().getItemCount() > 0) {
                            quoteList.setVisibility(View.VISIBLE);
                            placeholder.setVisibility(View.GONE);
                        } else {
                            quoteList.setVisibility(View.GONE);
                            placeholder.setVisibility(View.VISIBLE);
                        }
                    } else {
                        quoteList.setVisibility(View.GONE);
                        placeholder.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Receives the actions that leave the details sections: a contents paragraph, a bookmark's
     * page, a quote's text, and the ids of bookmarks or quotes to delete.
     */
    public interface DetailsListener {
        void onTocItemSelected(int paragraph);

        void onBookmarkClick(int pageNum);

        void onQuoteClick(String quote);

        void onQuoteDelete(int quoteId);

        void onBookmarkDelete(int bookmarkId);
    }

    /**
     * Payload with a bookmark id and its new name, read by BookmarksHolder.bind.
     */
    public static class BookmarkRename {
        public final int bookmarkId;
        public final String name;

        public BookmarkRename(int bookmarkId, String name) {
            this.bookmarkId = bookmarkId;
            this.name = name;
        }

        public int getBookmarkId() {
            return bookmarkId;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Payload with the id of the bookmark to drop from the inner list.
     */
    public static class BookmarkRemoval {
        public final int bookmarkId;

        public BookmarkRemoval(int id) {
            bookmarkId = id;
        }

        public int getBookmarkId() {
            return bookmarkId;
        }
    }

    /**
     * Payload with a quote id and its new note, applied through QuoteAdapter.updateNote.
     */
    public static class QuoteNoteChange {
        public final int quoteId;
        public final String note;

        public QuoteNoteChange(int quoteId, String note) {
            this.quoteId = quoteId;
            this.note = note;
        }

        public int getQuoteId() {
            return quoteId;
        }

        public String getNote() {
            return note;
        }
    }


    /**
     * Payload with the id of the quote to drop from the quote list.
     */
    public static class QuoteRemoval {
        public final int quoteId;

        public QuoteRemoval(int id) {
            quoteId = id;
        }

        public int getQuoteId() {
            return quoteId;
        }
    }
}
