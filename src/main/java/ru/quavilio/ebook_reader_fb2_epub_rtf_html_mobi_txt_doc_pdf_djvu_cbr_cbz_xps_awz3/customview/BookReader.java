/*
 * Reading view that loads a book file through a BookLoader and displays it in a TextWidgetExt.
 * Around the widget it shows a title and author header, a page label, a progress bar, an error
 * message and an add-bookmark button. open() hides the header controls, stores the name and path,
 * replaces the loader and starts loading. The loader's callbacks switch between progress, error
 * and book, and then fill in the header. Widget callbacks update the page label and toolbar and
 * forward events to a single optional BookReaderListener. Each style setter changes an option,
 * then clears the widget caches and redraws.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.books.BookFormats;
import app.files.BookLoader;
import app.storage.PreferenceStore;

import app.book.Author;
import app.book.Book;
import app.config.IntOption;
import app.textcache.FixedPosition;
import reader.core.pages.PageNumber;
import reader.core.pages.PageNumbers;
import reader.core.paint.settings.LayoutSettings;
import reader.core.text.view.style.BaseStyle;

import java.util.HashMap;
import java.util.List;

import org.zenvovel.format.BookException;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.App;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.TocFile;

public class BookReader extends RelativeLayout {

    /**
     * fileName and filePath are set by open and cleared by reset. bookName and author are set only
     * inside the runnable that onLoaded posts.
     */
    public String bookName, fileName = null, author, filePath = null;

    public TextView bookNameView, authorView, contentView, errorView;
    public ProgressBar progressBar;
    public TextWidgetExt bookWidget;
    /**
     * Null until the first open; each open detaches the old loader and builds a new one.
     */
    public BookLoader bookLoader;
    public BookReaderListener listener;
    public LinearLayout toolbar, addBookmarkButton;
    public ImageView bookmarkIcon;

    public BookReader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    /**
     * onLoading empties the widget and shows the progress bar, and onNoBook replaces the progress
     * bar with the error message.
     */
    public final BookLoader.Callback loadListener = new BookLoader.Callback() {
        @Override
        public void onLoading() {
            bookWidget.setVisibility(View.GONE);
            try {
                // The widget is emptied before the new book arrives; a BookException here is only
                // printed.
                bookWidget.setBook(null);
            } catch (BookException e) {
                e.printStackTrace();
            }
            errorView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onNoBook() {
            progressBar.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoaded(Book book) {
            // The bookmark button appears right away, before the posted header update below has
            // run.
            addBookmarkButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            try {
                bookWidget.setBook(book);
                // useBookStyles is switched off after each setBook, so every book that loads gets
                // this setting.
                bookWidget.getBaseStyle().useBookStyles.setValue(false);
                // The header work is queued on the widget and runs after this callback returns.
                // Exceptions thrown inside the runnable are not caught by the surrounding try.
                bookWidget.post(() -> {
                    String bookTitle = book.getTitle();
                    // Fall back to the file name when the book has no title
                    if (bookTitle != null && !TextUtils.isEmpty(bookTitle)) {
                        bookName = bookTitle;
                    } else {
                        bookName = fileName;
                    }

                    if (listener != null)
                        listener.onBookOpened(bookName);

                    bookNameView.setText(bookName);

                    // Only the first author's name is shown, so authors [A, B] display "A". A null
                    // or empty list hides the author line and clears the author field.
                    List<Author> author = book.authors();

                    if (author != null && author.size() != 0) {
                        authorView.setVisibility(View.VISIBLE);
                        BookReader.this.author = author.get(0).name;
                        authorView.setText(BookReader.this.author);
                    } else {
                        authorView.setVisibility(View.GONE);
                        BookReader.this.author = null;
                    }
                    bookWidget.setVisibility(View.VISIBLE);

                    // The last-open name and path are stored only when PREF_SAVE_LAST_OPEN is
                    // true; it defaults to false.
                    if (PreferenceStore.getInstance().getBoolean("PREF_SAVE_LAST_OPEN", false)) {
                        PreferenceStore.getInstance().putString("LAST_OPEN_FILENAME", fileName);
                        PreferenceStore.getInstance().putString("LAST_OPEN_FILEPATH", filePath);
                    }

                });
            } catch (BookException | NullPointerException e) {
                // The catch covers setBook and the style change. Once it is reached the progress
                // bar is already hidden and the bookmark button is still visible, with the error
                // message shown over them.
                e.printStackTrace();
                errorView.setVisibility(View.VISIBLE);
            }
        }
    };

    public final TextWidgetExt.TextWidgetListener widgetListener = new TextWidgetExt.TextWidgetListener() {
        @Override
        public void onPageChanged(int pageNumber) {
            // The page label is hidden when there is no book or no page info, but the page change
            // is forwarded to the listener in every case.
            if (!hasBook()) {
                contentView.setVisibility(View.GONE);
            } else {
                PageNumber info = bookWidget.getCurrentPageInfo();
                if (info == null) {
                    contentView.setVisibility(View.GONE);
                } else {
                    contentView.setVisibility(View.VISIBLE);
                    contentView.setText(info.label);
                }
            }
            if (listener != null)
                listener.onPageChanged(pageNumber);
        }

        @Override
        public void onControlsShown() {
            toolbar.setVisibility(VISIBLE);
            if (listener != null)
                listener.onToolbarShown();
        }

        @Override
        public void onControlsHidden() {
            toolbar.setVisibility(GONE);
            if (listener != null)
                listener.onToolbarHidden();
        }

        // Every widget message is forwarded to the listener as onLinkClicked.
        @Override
        public void onMessage(String message) {
            if (listener != null)
                listener.onLinkClicked(message);
        }
    };

    public interface BookReaderListener {
        void onPageChanged(int pageNumber);

        void onToolbarShown();

        void onToolbarHidden();

        void onLinkClicked(String message);

        void onAddBookmarkClicked();

        void onBookOpened(String name);
    }

    public void goToPage(int pageNumber) {
        // A pageNumber of -1 means no position and does nothing; any other value goes to character
        // offset 0 of that page.
        if (bookWidget != null && pageNumber != -1)
            bookWidget.gotoPosition(new FixedPosition(pageNumber, 0, 0));
    }

    /**
     * Both the book description and the page numbers must be present. getToc and the page label
     * rely on this check.
     */
    public final boolean hasBook() {
        return bookWidget.getCurrentBookDescription() != null &&
                bookWidget.getPageNumbers() != null;
    }

    public void nextPage() {
        // Widget pages are 1-based, running from 1 to total. At page 5 of 5 nothing happens; at
        // page 4 the widget goes to page 5.
        if (bookWidget.getPagePosition().page <
                bookWidget.getPagePosition().total) {
            bookWidget.gotoPage(bookWidget.getPagePosition().page + 1);
        }
    }

    /**
     * After this call no widget or loader events reach this view. attachListeners registers both
     * again, but the BookReaderListener stays null until setListener is called.
     */
    public void close() {
        listener = null;
        bookWidget.clearListener();
        if (bookLoader != null)
            bookLoader.detach();
    }

    /**
     * Re-registers the widget listener and, if a loader exists, this view's load callbacks; the
     * outer listener is not restored.
     */
    public void attachListeners() {
        bookWidget.setListener(widgetListener);
        if (bookLoader != null)
            bookLoader.attach(loadListener);
    }

    public void previousPage() {
        if (bookWidget.getPagePosition().page > 1) {
            bookWidget.gotoPage(bookWidget.getPagePosition().page - 1);
        }
    }

    /**
     * Inflation must come first so the findViewById lookups succeed. The widget listener is
     * registered here, and the loader callbacks are attached later in open.
     */
    public final void setupViews(Context context) {
        inflate(context, R.layout.book_reader, this);
        toolbar = findViewById(R.id.book_toolbar);
        authorView = findViewById(R.id.tv_book_author);
        contentView = findViewById(R.id.tv_book_content);
        bookNameView = findViewById(R.id.tv_book_name);
        errorView = findViewById(R.id.book_error_message);
        bookWidget = findViewById(R.id.book_widget);
        progressBar = findViewById(R.id.book_loading_progress);
        bookWidget.setListener(widgetListener);
        addBookmarkButton = findViewById(R.id.btn_book_add_bookmark);
        bookmarkIcon = findViewById(R.id.iv_book_bookmark);

        bookmarkIcon.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_bookmark, context.getTheme()));

        addBookmarkButton.setOnClickListener(v -> {
            if (listener != null)
                listener.onAddBookmarkClicked();
        });
    }

    public void open(String name, String path) {

        // The header pieces stay hidden until the new book loads; onLoaded shows the bookmark
        // button and the author again.
        contentView.setVisibility(View.GONE);
        authorView.setVisibility(View.GONE);
        addBookmarkButton.setVisibility(View.GONE);
        toolbar.setVisibility(View.GONE);

        filePath = path;
        fileName = name;
        // A new loader is built on each call, using the shared executors from App; the
        // previous one is detached so its late results do not reach this book's views.
        if (bookLoader != null)
            bookLoader.detach();
        bookLoader = new BookLoader(App.getBackgroundExecutor(), App.getMainThreadExecutor());
        bookLoader.attach(loadListener);
        bookLoader.load(getContext(), filePath);
    }

    public void findText(String text) {
        if (!TextUtils.isEmpty(text)) bookWidget.findText(text);
    }

    public void jumpToPage(int pageNumber) {
        // Takes a 0-based page and passes it on as 1-based. With a total of 10, inputs 0 to 9 go
        // to pages 1 to 10, while 10 or -1 shows the out-of-range toast.
        if (pageNumber >= 0 && pageNumber < bookWidget.getPagePosition().total)
            bookWidget.gotoPage(pageNumber + 1);
        else
            Toast.makeText(getContext(), R.string.error_page_out_of_range,
                    Toast.LENGTH_LONG).show();
    }

    public void setColorProfile(int key) {
        // Keys 1 to 8 select named profiles. Any other key, including 0, selects defaultLight.
        switch (key) {
            case 1:
                bookWidget.setColorProfileName("defaultDark");
                break;
            case 2:
                bookWidget.setColorProfileName("day");
                break;
            case 3:
                bookWidget.setColorProfileName("night");
                break;
            case 4:
                bookWidget.setColorProfileName("sepia");
                break;
            case 5:
                bookWidget.setColorProfileName("sepiaContrast");
                break;
            case 6:
                bookWidget.setColorProfileName("console");
                break;
            case 7:
                bookWidget.setColorProfileName("wood");
                break;
            case 8:
                bookWidget.setColorProfileName("pink");
                break;
            default:
                bookWidget.setColorProfileName("defaultLight");
                break;
        }
        bookWidget.clearCaches();
        bookWidget.redraw();
    }

    public void setFontFamily(int key) {
        BaseStyle style = bookWidget.getBaseStyle();
        // Keys 1 to 9 select the listed families. Any other key falls back to PT Sans.
        switch (key) {
            case 1:
                style.fontFamily.setValue("Merriweather");
                break;
            case 2:
                style.fontFamily.setValue("Roboto Slab");
                break;
            case 3:
                style.fontFamily.setValue("Alice");
                break;
            case 4:
                style.fontFamily.setValue("Noto Serif");
                break;
            case 5:
                style.fontFamily.setValue("Comfortaa");
                break;
            case 6:
                style.fontFamily.setValue("Roboto");
                break;
            case 7:
                style.fontFamily.setValue("Roboto Condensed");
                break;
            case 8:
                style.fontFamily.setValue("Noto Sans Devanagari");
                break;
            case 9:
                style.fontFamily.setValue("Noto Sans Bengali");
                break;

            default:
                style.fontFamily.setValue("PT Sans");
                break;
        }
        bookWidget.clearCaches();
        bookWidget.redraw();
    }

    /**
     * All four options get the same value: BookFormats.PAGE_MARGIN when yes, otherwise 20.
     */
    public void setPageMargins(boolean yes) {
        LayoutSettings.get(bookWidget.getContext()).leftMargin.setValue(yes ?
                BookFormats.PAGE_MARGIN : 20);
        LayoutSettings.get(bookWidget.getContext()).rightMargin.setValue(yes ?
                BookFormats.PAGE_MARGIN : 20);
        LayoutSettings.get(bookWidget.getContext()).topMargin.setValue(yes ?
                BookFormats.PAGE_MARGIN : 20);
        LayoutSettings.get(bookWidget.getContext()).bottomMargin.setValue(yes ?
                BookFormats.PAGE_MARGIN : 20);
        bookWidget.clearCaches();
        bookWidget.redraw();
    }

    /**
     * Keys 1 to 3 pass through as the alignment value, and every other key becomes 4, so the value
     * set is always 1 to 4.
     */
    public void setTextAlign(int key) {
        BaseStyle style = bookWidget.getBaseStyle();
        switch (key) {
            case 1:
                style.alignment.setValue(1);
                break;
            case 2:
                style.alignment.setValue(2);
                break;
            case 3:
                style.alignment.setValue(3);
                break;
            default:
                style.alignment.setValue(4);
                break;
        }
        bookWidget.clearCaches();
        bookWidget.redraw();
    }

    public String getAuthor() {
        return author;
    }

    public String getBookName() {
        return bookName;
    }

    public String getFontSizeValue() {
        // Returns the current option values as text, for example 18 becomes "18".
        return String.valueOf(bookWidget.getBaseStyle().fontSize.getValue());
    }

    public String getLineSpaceValue() {
        return String.valueOf(bookWidget.getBaseStyle().lineSpacing.getValue());
    }

    /**
     * Returns null when there is no book. Otherwise it builds a snapshot holding the page-number
     * tree, the current page index, the tree's title and the widget's page-number map.
     */
    public TocFile getToc() {
        if (!hasBook()) return null;
        PageNumbers root = bookWidget.getPageNumbers();
        String bookTitle = root.title;
        Integer currentPage = bookWidget.getCurrentPageIndex();
        HashMap<Integer, Integer> pageNumbersMap = bookWidget.getPageNumberMap(root);
        return new TocFile(root, currentPage, bookTitle, pageNumbersMap);
    }

    public void setListener(BookReaderListener listener) {
        this.listener = listener;
    }

    public void setBookmarkIconVisible(boolean visible) {
        bookmarkIcon.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setToolbarVisible(boolean visible) {
        toolbar.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Clears the stored names and paths and empties the widget, but leaves bookLoader and both
     * listeners in place. A BookException is only printed.
     */
    public void reset() {
        bookName = null;
        author = null;
        fileName = null;
        filePath = null;
        try {
            bookWidget.setBook(null);
            bookWidget.refresh();
        } catch (BookException e) {
            e.printStackTrace();
        }
    }

    /**
     * Font size steps by 2, so 18 becomes 16. This method checks no lower bound.
     */
    public void decreaseFontSize() {
        IntOption option = bookWidget.getBaseStyle().fontSize;
        option.setValue(option.getValue() - 2);
        bookWidget.clearCaches();
        bookWidget.redraw();
    }

    /**
     * Line spacing steps by 1 in each direction, with no bound checked in this method.
     */
    public void decreaseLineSpacing() {
        IntOption option = bookWidget.getBaseStyle().lineSpacing;
        option.setValue(option.getValue() - 1);
        bookWidget.clearCaches();
        bookWidget.redraw();
    }

    /**
     * Font size grows by 2, so 16 becomes 18, and no upper bound is checked here.
     */
    public void increaseFontSize() {
        IntOption option = bookWidget.getBaseStyle().fontSize;
        option.setValue(option.getValue() + 2);
        bookWidget.clearCaches();
        bookWidget.redraw();
    }

    public void increaseLineSpacing() {
        IntOption option = bookWidget.getBaseStyle().lineSpacing;
        option.setValue(option.getValue() + 1);
        bookWidget.clearCaches();
        bookWidget.redraw();
    }
}
