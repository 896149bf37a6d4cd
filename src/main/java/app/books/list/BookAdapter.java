package app.books.list;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import app.ebook.util.AppUtils;
import app.files.BookFilter;
import app.files.FileScanner;
import app.storage.PreferenceStore;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.App;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.BookFile;

/**
 * Adapter for {@link androidx.recyclerview.widget.RecyclerView}
 * to display the list of files.
 */
public class BookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements BookFilter.FilterListener {

    /** Callback to notify about adapter events. */
    public final AdapterCallback callback;

    /** Path of the selected file. */
    public String selectedPath = null;

    /** Filter that searches the list of files by name. */
    public BookFilter searchTask = null;

    /** Activity that hosts the list. */
    public final Activity activity;

    /** List of files shown on the screen. */
    public List<Object> items = new ArrayList<>();

    /** List of all book files loaded. */
    public List<BookFile> books = new ArrayList<>();

    /** Callback for the {@link BookAdapter} to be notified about its events. */
    public interface AdapterCallback {
        /** Called when a book card is clicked. */
        void onBookClicked(BookFile book);
        /** Called when more menu is clicked. */
        void onMoreClicked(BookFile book, View view);
        /** Forwarded from {@link BookFilter.FilterListener#onFilterStarted()}. */
        void onSearchStarted();
        /** Called when the items are changed by filter. */
        void onItemsChanged();
        /** Called with the rating card position when a rating answer button is clicked. */
        void onRatingAnswered(int position);
    }

    /**
     * Creates the adapter.
     *
     * @param callback callback for adapter events
     */
    public BookAdapter(Activity activity, AdapterCallback callback) {
        this.callback = callback;
        this.activity = activity;
    }

    /** Sets new list of book files. */
    public void setBooks(List<BookFile> books) {
        // Copies the caller's list, so later changes to it do not reach the adapter. Books for
        // which FileScanner.isExcluded is true stay in books but are not shown.
        this.books = new ArrayList<>(books);
        this.items = new ArrayList<>();
        for (BookFile book: this.books) {
            if (!FileScanner.isExcluded(book)) {
                this.items.add(book);
            }
        }

        // The rebuilt list has no rating card, so one may be inserted again before the full
        // refresh.
        maybeAddRating();
        notifyDataSetChanged();
    }

    /** Inserts the rating card at a random position once enough books were read. */
    public void maybeAddRating() {
        // Every non-BookFile item has view type 1, so this finds an existing rating card and keeps
        // it to one.
        boolean containsRating = false;
        for (int i = 0; i < items.size(); i++) {
            if (getItemViewType(i) == 1) {
                containsRating = true;
                break;
            }
        }
        if (containsRating) {
            return;
        }

        // Needs more than five shown items, at least five books read, and the rating prompt still
        // enabled (default true).
        if (items.size() > 5 && PreferenceStore.getInstance().getInt("RATING_READ_COUNT", 0) >= 5 && PreferenceStore.getInstance().getBoolean("SHOW_RATING_APP", true)) {
            int n = items.size() - 1;
            // pos lies in 1..size-2, so the card is never first and always has two items below it.
            // Example: 6 items give n = 5, nextInt(4) returns 0..3, so pos is 1..4.
            int pos = new Random().nextInt(n - 1) + 1;
            items.add(pos, "rating");
            notifyItemInserted(pos);

            YandexMetrica.reportEvent("Rating is added");
        }
    }

    /** Resets {@link #items} and {@link #books}. */
    public void clearAll() {
        // Emptying items also drops the rating card.
        this.items = new ArrayList<>();
        this.books = new ArrayList<>();
        notifyDataSetChanged();
    }

    /** Rebuilds items in the adapter depending on the filter. */
    public void rebuildItems() {
        this.items = new ArrayList<>();
        for (BookFile book: books) {
            if (!FileScanner.isExcluded(book)) {
                this.items.add(book);
            }
        }

        maybeAddRating();
        notifyDataSetChanged();
    }

    /** Removes a file from the list of shown files. */
    public void removeBook(BookFile book) {
        // The position is taken before removal, so the removal notice uses the old index. Each
        // list loses only its first equal entry.
        final int i = items.indexOf(book);
        if (i != -1) {
            items.remove(book);
            books.remove(book);
            notifyItemRemoved(i);
        }
    }

    /** Removes rating from the list. */
    public void removeRating(int pos) {
        try {
            Object item = items.get(pos);
            // Only the rating card is a String. A book at pos is left untouched.
            if (item instanceof String) {
                items.remove(item);
                notifyItemRemoved(pos);

                YandexMetrica.reportEvent("Rating was removed");
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /** Searches all {@link #books} by {@code query}. */
    public void search(String query) {
        // The previous filter is dropped before a new one starts. Each search runs over all books,
        // not over the items currently shown.
        if (searchTask != null) {
            searchTask.clearListener();
            searchTask = null;
        }

        searchTask = new BookFilter(App.getBackgroundExecutor(), App.getMainThreadExecutor());
        searchTask.setListener(this);
        searchTask.search(books, query);
    }

    /** Redraws selected file. */
    public final void refreshSelectedItem() {
        for (Object item: items) {
            // The payload triggers a partial bind that only reapplies the background. The loop
            // stops at the first book with the selected path.
            if (item instanceof BookFile && ((BookFile) item).getPath().equals(selectedPath)) {
                notifyItemChanged(items.indexOf(item), "UPDATE_STATUS");
                break;
            }
        }
    }

    /** Replaces one book with another and makes it updated in items and books. */
    public void replaceBook(BookFile oldBook, BookFile newBook) {
        // Each list is updated only if it holds oldBook. A book hidden by the directory filter is
        // replaced in books alone, with no redraw.
        if (books.contains(oldBook)) {
            books.set(books.indexOf(oldBook), newBook);
        }

        if (items.contains(oldBook)) {
            items.set(items.indexOf(oldBook), newBook);
            notifyItemChanged(items.indexOf(newBook));
        }
    }

    /** Sets path to the selected file to highlight it. */
    public void setSelectedPath(String path) {
        // The first call redraws the card with the old path, which by bind time no longer matches,
        // so its highlight goes. The second call highlights the new card. Dropping the first call
        // leaves the old card highlighted.
        refreshSelectedItem();
        selectedPath = path;
        refreshSelectedItem();
    }

    // Filter events.

    @Override
    public void onFilterStarted() {
        // The start of filtering is reported to the callback as onSearchStarted.
        callback.onSearchStarted();
    }

    @Override
    public void onFilterFinished(List<BookFile> result) {
        // Results replace items outright. They hold only books, so maybeAddRating may insert a new
        // rating card.
        this.items = new ArrayList<>();
        items.addAll(result);

        maybeAddRating();
        notifyDataSetChanged();
        callback.onItemsChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        // Every non-BookFile item, the "rating" string, gets type 1. onCreateViewHolder maps 0 to
        // book cards and 1 to the rating card.
        return item instanceof BookFile ? 0 : 1;
    }

    /** Binds the view to the data in list at the position. */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder class follows the view type chosen in onCreateViewHolder, so these casts
        // hold.
        if (holder.getItemViewType() == 0) {
            final BookFile file = (BookFile) items.get(position);
            ((BookViewHolder) holder).bind(file, selectedPath, null, callback);
        } else {
            ((RatingViewHolder) holder).bindRatingButtons(activity, callback);
        }
    }

    /** Binds the view to the data in list at the position. */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Payloads are passed on. A non-empty list makes a book card update only its highlight.
        if (holder.getItemViewType() == 0) {
            final BookFile file = (BookFile) items.get(position);
            ((BookViewHolder) holder).bind(file, selectedPath, payloads, callback);
        } else {
            ((RatingViewHolder) holder).bindRatingButtons(activity, callback);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.book_card, parent, false);
            return new BookViewHolder(view);
        } else {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rating_card, parent, false);
            return new RatingViewHolder(view);
        }
    }

    /** View holder that contains the view of the file item at the selected position. */
    public static class BookViewHolder extends RecyclerView.ViewHolder {

        /** Icon to open the details of the file. */
        public final ImageView moreIcon;

        /** Filename of the file. */
        public final TextView filenameView;

        /** Full path of the file. */
        public final TextView pathView;

        /** Card layout for the click actions. */
        public final LinearLayout cardLayout;

        /** Creates new view holder by constructing views for the {@code itemView}. */
        public BookViewHolder(View itemView) {
            super(itemView);
            moreIcon = itemView.findViewById(R.id.iv_more_file);
            filenameView = itemView.findViewById(R.id.tv_filename);
            pathView = itemView.findViewById(R.id.tv_path);
            cardLayout = itemView.findViewById(R.id.card_layout);
        }

        /** Binds information about the {@code file} to the views. */
        public void bind(BookFile file, String selectedPath, List<Object> payloads, AdapterCallback callback) {
            final Context context = cardLayout.getContext();
            // Partial bind for payload updates such as UPDATE_STATUS. Only the highlight changes;
            // text and listeners from the last full bind stay.
            if (payloads != null && payloads.size() > 0) {
                applySelection(context, file, selectedPath);
            } else {
                applySelection(context, file, selectedPath);
                moreIcon.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_more_file, context.getTheme()));
                filenameView.setText(file.getFilename());
                pathView.setText(file.getPath());
                // The listeners capture this file, so they are set again on every full bind to
                // follow recycled views.
                cardLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callback.onBookClicked(file);
                    }
                });
                moreIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callback.onMoreClicked(file, moreIcon);
                    }
                });
            }
        }

        public final void applySelection(Context context, BookFile file, String selectedPath) {
            // A null selectedPath means no card is highlighted.
            if (selectedPath != null && selectedPath.equals(file.getPath())) {
                cardLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.selected_item));
            } else {
                cardLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.book_bg));
            }
        }
    }

    public static class RatingViewHolder extends RecyclerView.ViewHolder {

        public final LinearLayout ratePanel;
        public final LinearLayout questionPanel;
        public final LinearLayout feedbackPanel;

        public final Button questionNoButton;
        public final Button questionYesButton;

        public final Button rateNoButton;
        public final Button rateYesButton;

        public final Button feedbackNoButton;
        public final Button feedbackYesButton;

        public RatingViewHolder(View itemView) {
            super(itemView);

            questionPanel = itemView.findViewById(R.id.rating_question);
            ratePanel = itemView.findViewById(R.id.rating_rate);
            feedbackPanel = itemView.findViewById(R.id.rating_feedback);

            questionNoButton = itemView.findViewById(R.id.btn_rating_question_no);
            questionYesButton = itemView.findViewById(R.id.btn_rating_question_yes);

            rateNoButton = itemView.findViewById(R.id.btn_rating_rate_no);
            rateYesButton = itemView.findViewById(R.id.btn_rating_rate_yes);

            feedbackNoButton = itemView.findViewById(R.id.btn_rating_feedback_no);
            feedbackYesButton = itemView.findViewById(R.id.btn_rating_feedback_yes);
        }

        public void bindRatingButtons(Activity activity, AdapterCallback callback) {
            // Every bind resets the card to the question panel, so a rebound card loses any
            // earlier step.
            questionPanel.setVisibility(View.VISIBLE);
            feedbackPanel.setVisibility(View.GONE);
            ratePanel.setVisibility(View.GONE);

            // "Yes" leads to the rate panel and "No" to the feedback panel. Any of the four
            // buttons there ends the prompt.
            questionYesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    questionPanel.setVisibility(View.GONE);
                    feedbackPanel.setVisibility(View.GONE);
                    ratePanel.setVisibility(View.VISIBLE);
                }
            });

            questionNoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    questionPanel.setVisibility(View.GONE);
                    feedbackPanel.setVisibility(View.VISIBLE);
                    ratePanel.setVisibility(View.GONE);
                }
            });

            rateNoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the card
                        // is no longer in the adapter.
                        callback.onRatingAnswered(getAdapterPosition());
                    }
                    logRatingAction("Cancel rating");
                }
            });

            rateYesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onRatingAnswered(getAdapterPosition());
                    }
                    AppUtils.openInMarket(activity);
                    logRatingAction("Rate app");
                }
            });

            feedbackNoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onRatingAnswered(getAdapterPosition());
                    }
                    logRatingAction("Cancel rating");
                }
            });

            feedbackYesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onRatingAnswered(getAdapterPosition());
                    }
                    AppUtils.sendFeedbackEmail(activity);
                    logRatingAction("Send email");
                }
            });
        }

        /**
         * Sends one analytics event per final answer, with the read count, the action and device
         * details.
         */
        public final void logRatingAction(String userAction) {
            HashMap<String, Object> attributes = new HashMap<>();
            // The read count is taken at click time, not when the card was inserted.
            attributes.put("File read count", PreferenceStore.getInstance().getInt("RATING_READ_COUNT", 0));
            attributes.put("User action", userAction);
            attributes.put("Version name", "1.23.101");
            attributes.put("Version code", 103);
            attributes.put("Device name", Build.DEVICE);
            attributes.put("Device model", Build.MODEL);

            YandexMetrica.reportEvent("User rating", attributes);
        }
    }
}
