/*
 * Lists a book's saved quotes, each row showing the quote text, an optional note and a
 * more-options button. The adapter works on its own copy of the quote list. removeQuote and
 * updateNote find quotes by id and notify that position. Note edits are sent as the UPDATE_NOTE
 * payload, so only the note part of the row is redrawn. The row menu reports deletion through
 * QuoteListener and handles sharing, copying and note editing itself, using the constructor's
 * title and author for shared text.
 */
package app.books.list;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.ebook.util.Dialogs;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.BookQuote;

public class QuoteAdapter extends RecyclerView.Adapter<QuoteAdapter.QuoteItemHolder> {
    public final List<BookQuote.QuoteData> quotes;
    public final QuoteListener listener;
    public final String bookTitle;
    public final String bookAuthor;

    public QuoteAdapter(String bookTitle, String bookAuthor, List<BookQuote.QuoteData> items, QuoteListener listener) {
        // Shallow copy: removals change only this list, while setNote changes QuoteData objects
        // shared with the caller.
        quotes = new ArrayList<>(items);
        this.listener = listener;
        this.bookTitle = bookTitle;
        this.bookAuthor = bookAuthor;
    }

    @Override
    public void onBindViewHolder(QuoteItemHolder holder, int position) {
        // Null payloads select the full bind.
        holder.bind(quotes.get(position), listener, null, bookTitle, bookAuthor);
    }

    @Override
    public void onBindViewHolder(@NonNull QuoteItemHolder holder, int position, @NonNull List<Object> payloads) {
        holder.bind(quotes.get(position), listener, payloads, bookTitle, bookAuthor);
    }

    @NonNull
    @Override
    public QuoteItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_book_quote, parent, false);
        return new QuoteItemHolder(view);
    }

    public void removeQuote(int id) {
        // Every quote with the id is removed, and each removal is notified at the position it had
        // just before it was removed.
        for (Iterator<BookQuote.QuoteData> iterator = quotes.iterator(); iterator.hasNext(); ) {
            BookQuote.QuoteData quote = iterator.next();
            if (quote.getId() == id) {
                int index = quotes.indexOf(quote);
                iterator.remove();
                notifyItemRemoved(index);
            }
        }
    }

    public void updateNote(int id, String note) {
        for (BookQuote.QuoteData quote : quotes) {
            if (quote.getId() == id) {
                int index = quotes.indexOf(quote);
                quote.setNote(note);
                // The payload makes the holder refresh only the note view, leaving the text and
                // click listeners as bound.
                notifyItemChanged(index, "UPDATE_NOTE");
            }
        }
    }

    @Override
    public int getItemCount() {
        return quotes.size();
    }

    public static class QuoteItemHolder extends RecyclerView.ViewHolder {
        public final TextView quoteText;
        public final TextView noteText;
        public final LinearLayout quoteLayout;
        public final ImageView menuButton;
        public final LinearLayout noteLayout;

        public QuoteItemHolder(View v) {
            super(v);
            quoteText = v.findViewById(R.id.tv_book_quote_text);
            noteText = v.findViewById(R.id.tv_book_quote_note);
            quoteLayout = v.findViewById(R.id.quote_layout);
            menuButton = v.findViewById(R.id.iv_book_quote_menu);
            noteLayout = v.findViewById(R.id.quote_note);
        }

        public void bind(BookQuote.QuoteData quote, QuoteListener listener, List<Object> payloads, String bookTitle, String bookAuthor) {
            if (payloads != null && payloads.size() > 0) {
                for (var payload : payloads) {
                    // This adapter sends only the UPDATE_NOTE string as a payload, so each payload
                    // is cast to String; other strings are ignored.
                    switch ((String) payload) {
                        case "UPDATE_NOTE" -> updateNoteView(quote);
                    }
                }
            } else {
                Context context = quoteLayout.getContext();
                menuButton.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_more_horiz, context.getTheme()));
                quoteText.setText(quote.getQuote());
                updateNoteView(quote);
                // Click handlers capture this row's quote and are replaced on every full bind, so
                // a recycled row acts on its current quote.
                quoteLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemClick(quote.getQuote());
                    }
                });
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showQuoteMenu(quote, menuButton, listener, bookTitle, bookAuthor);
                    }
                });
            }
        }

        public final void showQuoteMenu(BookQuote.QuoteData quote, View actionMenuItemView, QuoteListener listener, String bookTitle, String bookAuthor) {
            PopupMenu popupMenu = new PopupMenu(actionMenuItemView.getContext(), actionMenuItemView);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.menu_quote_delete -> {
                            if (listener != null) listener.onDelete(quote.getId());
                        }
                        case R.id.menu_quote_share -> {
                            // Example: title T, author A and quote Q give T, newline, A, two
                            // newlines, Q. With a null author the author line is left out, giving
                            // T, two newlines, Q.
                            String quoteData = bookTitle + (bookAuthor == null ? "\n\n" : "\n" + bookAuthor + "\n\n") + quote.getQuote();
                            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, quoteData);
                            try {
                                // If starting the chooser throws ActivityNotFoundException, the
                                // stack trace is printed and the menu closes with no message to
                                // the user.
                                actionMenuItemView.getContext().startActivity(Intent.createChooser(sharingIntent, null));
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        case R.id.menu_quote_copy -> {
                            ClipboardManager clipboard = (ClipboardManager) actionMenuItemView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            // The clip holds only the quote text, without the title and author
                            // that sharing adds.
                            ClipData clip = ClipData.newPlainText("E-Reader", quote.getQuote());
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(actionMenuItemView.getContext(), R.string.text_copied, Toast.LENGTH_LONG).show();
                        }
                        case R.id.menu_quote_add_note -> Dialogs.getInstance().showUpdateQuoteDialog(actionMenuItemView.getContext(), quote);
                    }
                    return true;
                }
            });

            popupMenu.inflate(R.menu.quote_menu);
            // The item at index 2 of the inflated menu is retitled to the add-note or edit-note
            // text, so this depends on the item order in that menu resource.
            MenuItem item = popupMenu.getMenu().getItem(2);
            item.setTitle(quote.getNote() == null || TextUtils.isEmpty(quote.getNote()) ? actionMenuItemView.getContext().getString(R.string.add_note) : actionMenuItemView.getContext().getString(R.string.edit_note));
            // Shown through MenuPopupHelper so that the menu icons are displayed
            MenuPopupHelper menuPopupHelper = new MenuPopupHelper(actionMenuItemView.getContext(), (MenuBuilder) popupMenu.getMenu(), actionMenuItemView);
            menuPopupHelper.setForceShowIcon(true);
            menuPopupHelper.show();
        }

        public final void updateNoteView(BookQuote.QuoteData quote) {
            // A null or empty note hides the whole note area; any other note is shown.
            if (quote.getNote() == null || TextUtils.isEmpty(quote.getNote())) {
                noteLayout.setVisibility(View.GONE);
            } else {
                noteLayout.setVisibility(View.VISIBLE);
                noteText.setText(quote.getNote());
            }
        }
    }

    /**
     * Only deletion and row taps leave the adapter; sharing, copying and note editing are handled
     * inside the holder.
     */
    public interface QuoteListener {
        void onDelete(int quoteId);

        void onItemClick(String quote);
    }
}
