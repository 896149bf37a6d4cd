/*
 * A single activity hosts the library list and four readers (comic, PDF, DjVu and text), switched
 * by visibility within one layout. onCreate wires every view and listener. It scans shared storage
 * once storage permission is held and opens any book an intent hands over. openBook picks the
 * reader by file extension; the readers report page changes back here, which stores the last page
 * and reading progress in PreferenceStore and BookInfoRepository. Back closes panels and tools
 * before readers, and readers before the activity. Library actions (delete with undo, rename,
 * share, filters) edit the scanned list and refresh the adapter.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.billing.BillingManager;
import app.book.Book;
import app.books.BookFormats;
import app.books.ItemClickListener;
import app.books.list.BookAdapter;
import app.books.list.FilterAdapter;
import app.ebook.util.AppUtils;
import app.ebook.util.Dialogs;
import app.ebook.util.WindowUtils;
import app.files.BookScanner;
import app.files.BookShareTask;
import app.files.DownloadTask;
import app.listener.ViewListener;
import app.storage.PreferenceStore;
import base.BaseActivity;
import repository.BookInfoRepository;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.App;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.ComicViewPager;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.ComicViewer;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.PdfViewer;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.DjvuViewer;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.ReaderSettingsMenu;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.AboutBook;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.BookReader;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.BookDetailsViewer;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.BookReaderMenu;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.BookSearchHistoryView;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.CustomSnackbar;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.ExtensionFilter;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.BookFile;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.SavedPage;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.BookQuote;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.BookSearchHistory;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.Bookmark;
import utils.PermissionUtils;
import wa.AboutBookListener;
import wa.FilterListener;
import wa.HistoryVisibilityListener;

/** The launcher: the library of books found on storage. */
public class MainActivity extends BaseActivity implements BookScanner.ScanListener, BookAdapter.AdapterCallback,
        Dialogs.DialogListener, BillingManager.BillingListener, AboutBookListener, FilterListener,
        FilterAdapter.FilterDeleteListener, BookReader.BookReaderListener {

    /** Screen size in pixels, read by the page renderers. */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Finds books on the background executor and reports to this activity through ScanListener, on
     * the main-thread executor.
     */
    public BookScanner scanner;
    /**
     * Holds the books shown; the search text and the format filter narrow what it gets.
     */
    public BookAdapter adapter;
    public RecyclerView bookList;
    public EditText searchField;
    public ProgressBar scanProgress;
    public View libraryLayout;
    /**
     * Reports through BillingListener whether ads are on, which shows or hides removeAdsButton.
     */
    public BillingManager billing;
    public View removeAdsButton;
    public ComicViewer comicViewer;
    public View pdfLayout;
    public PdfViewer pdfViewer;
    /** The PDF reader's controls: previous and next page buttons. */
    public View pdfControls;
    /** The path of the book open in a reader. */
    public String bookPath;

    // The DjVu reader, its toolbar (shown with its panel) and the image readers' settings menu.
    public View djvuLayout;
    public View djvuToolbar;
    public DjvuViewer djvuViewer;
    public EditText djvuSearchField;
    public View clearHistoryButton;
    public ReaderSettingsMenu settingsMenu;
    /** The reader of text books. */
    public BookReader bookReader;
    // The text reader's tools, opened from its toolbar: contents, bookmarks and quotes; appearance; search.
    public BookDetailsViewer bookDetails;
    public BookReaderMenu bookReaderMenu;
    public BookSearchHistoryView bookSearchHistory;
    public EditText bookSearchField;
    public View clearBookHistoryButton;
    /**
     * One listener object serves the text reader's contents panel, its menu and its search
     * history.
     */
    public final TextTools textTools = new TextTools();
    /** The text books' keys by path, and their searches since the start (only the DjVu history is kept). */
    public final List<BookSearchHistory> searchHistories = new ArrayList<>();

    // Library actions: the book card, rename, share, delete with undo, format filter, hidden folders.
    public AboutBook aboutBook;
    public ExtensionFilter extensionFilter;
    public View foldersLayout;
    public FilterAdapter folderAdapter;
    /**
     * Shows the delete message with its undo action for five seconds.
     */
    public CustomSnackbar snackbar;
    /** The books of the last scan, and the formats chosen to show (all when empty). */
    public List<BookFile> scanned = new ArrayList<>();
    public List<String> formats = new ArrayList<>();
    /** Books other apps handed over, listed with every scan while their files are there. */
    public final List<BookFile> handedOver = new ArrayList<>();
    /**
     * Prepares the file to share in the background and hands the result to the main thread.
     */
    public final BookShareTask shareTask = new BookShareTask(App.getBackgroundExecutor(), App.getMainThreadExecutor());
    /** Ends the undo time of a delete: the message goes, and the deleted file with it. */
    public final Runnable purge = () -> {
        snackbar.setVisibility(View.GONE);
        // Everything in cache/removed is deleted, not only the last file moved there.
        File[] removed = new File(getCacheDir(), "removed").listFiles();
        // listFiles returns null when the folder is missing or cannot be read; that counts as
        // empty.
        for (File file : removed == null ? new File[0] : removed) {
            file.delete();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so the static size is ready before any reader below is set up.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        setContentView(R.layout.activity_main);
        bookList = findViewById(R.id.rv_books);
        searchField = findViewById(R.id.et_search);
        scanProgress = findViewById(R.id.pb_scan);
        libraryLayout = findViewById(R.id.library_layout);
        bookReader = findViewById(R.id.book_reader);
        // A tap on the text reader's toolbar asks for a page number; the answer arrives in
        // onPageSelected.
        bookReader.toolbar.setOnClickListener(v -> Dialogs.getInstance().showSelectPageDialog(this));
        initTextTools();
        // Dialogs is one shared instance: this activity registers as its listener here and removes
        // itself in onDestroy.
        Dialogs.getInstance().setListener(this);
        billing = new BillingManager(getApplicationContext());
        billing.setListener(this);
        removeAdsButton = findViewById(R.id.btn_remove_ads);
        // buy() looks the product id up in the details billing has loaded and starts the purchase
        // flow with them.
        removeAdsButton.setOnClickListener(v -> buy("remove_ads_v1"));
        findViewById(R.id.btn_donate).setOnClickListener(v -> buy("donate_v1"));
        findViewById(R.id.btn_restore).setOnClickListener(v -> restorePurchases());
        comicViewer = findViewById(R.id.comic_viewer);
        // One ComicListener is both the page callback and the listener for swipes past either end.
        comicViewer.setCallback(comicListener);
        comicViewer.viewPager.setOnSwipeOutListener(comicListener);
        comicViewer.pageNavText.setOnClickListener(v -> Dialogs.getInstance().showSelectPageDialog(this));
        pdfLayout = findViewById(R.id.pdf_layout);
        pdfViewer = findViewById(R.id.pdf_viewer);
        pdfControls = findViewById(R.id.pdf_controls);
        pdfViewer.setListener(new PdfListener());
        findViewById(R.id.btn_pdf_previous).setOnClickListener(v -> pdfViewer.goToPreviousPage());
        findViewById(R.id.btn_pdf_next).setOnClickListener(v -> pdfViewer.goToNextPage());
        // initDjvuViewer also sets up the settings menu that closeDjvuViewer hides.
        initDjvuViewer();

        adapter = new BookAdapter(this, this);
        bookList.setLayoutManager(new LinearLayoutManager(this));
        bookList.setAdapter(adapter);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters on every change of text, deletions included.
                adapter.search(s.toString());
            }
        });

        aboutBook = findViewById(R.id.about_book);
        aboutBook.setListener(this);
        extensionFilter = findViewById(R.id.extension_filter);
        extensionFilter.setListener(this);
        snackbar = findViewById(R.id.snackbar);
        foldersLayout = findViewById(R.id.folders_layout);
        String folders = PreferenceStore.getInstance().getString("DIR_FILTER_LIST", "");
        // Hidden folders are stored joined by ';'. An empty string means none; splitting it would
        // give one empty entry.
        folderAdapter = new FilterAdapter(folders.isEmpty() ? new ArrayList<>() : Arrays.asList(folders.split(";")), this);
        RecyclerView folderList = findViewById(R.id.rv_folders);
        folderList.setLayoutManager(new LinearLayoutManager(this));
        folderList.setAdapter(folderAdapter);
        EditText folderField = findViewById(R.id.et_folder);
        // addFolder trims the entry and ignores empty or duplicate ones.
        findViewById(R.id.btn_add_folder).setOnClickListener(v -> addFolder(folderField));
        findViewById(R.id.btn_folders).setOnClickListener(v -> foldersLayout.setVisibility(View.VISIBLE));
        findViewById(R.id.btn_formats).setOnClickListener(v -> {
            // The counts are refreshed every time the panel opens.
            extensionFilter.updateCount();
            extensionFilter.setVisibility(View.VISIBLE);
        });
        shareTask.setListener(new BookShareTask.ShareListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(Uri uri, String mimeType) {
                // A null uri means the file could not be prepared.
                if (uri == null) {
                    Toast.makeText(MainActivity.this, R.string.error_share_file, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The read grant lets the receiving app open the shared uri.
                Intent send = new Intent(Intent.ACTION_SEND).setType(mimeType).putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(send, getString(R.string.share)));
            }
        });

        scanner = new BookScanner(this, App.getBackgroundExecutor(), App.getMainThreadExecutor());
        scanner.setListener(this);
        // With permission the scan starts now. Otherwise the answer comes back in
        // onRequestPermissionsResult (request 105) or, on API 30 and later, in onActivityResult
        // (request 106); both scan once it is granted.
        if (PermissionUtils.hasStoragePermission(this)) {
            scanBooks();
        } else {
            PermissionUtils.requestStoragePermission(this, 105, 106);
        }
        // Handles the intent that launched the activity; later ones arrive through onNewIntent.
        openIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent.
        setIntent(intent);
        openIntent(intent);
    }

    /**
     * Opens a book another app or the widget hands over: a file at once, a content or web link once
     * DownloadTask has copied it into Downloads.
     */
    public void openIntent(Intent intent) {
        Uri uri = intent.getData();
        // Only intents with data are handled, and only for VIEW or the OPEN_WIDGET action built
        // from the package name. Any other action, or no data, returns at once.
        if (uri == null || !Intent.ACTION_VIEW.equals(intent.getAction()) && !(getPackageName() + ".OPEN_WIDGET").equals(intent.getAction())) {
            return;
        }
        if ("file".equals(uri.getScheme())) {
            // A file uri is opened where it lies, without copying.
            openFile(new File(uri.getPath()));
            return;
        }
        // The last path segment is the fallback name; for a content uri the provider is asked for
        // its display name.
        String name = uri.getLastPathSegment();
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    name = cursor.getString(0);
                }
            } catch (RuntimeException e) {
                // A provider that fails the query leaves the fallback name.
                e.printStackTrace();
            }
        }
        new DownloadTask(App.getBackgroundExecutor(), App.getMainThreadExecutor()).start(this, uri, intent.getType(), new ViewListener() {
            @Override
            public void onProgress(int percent) {
                // A negative percent switches the bar to indeterminate.
                scanProgress.setIndeterminate(percent < 0);
                scanProgress.setProgress(percent);
            }

            @Override
            public void onStarted() {
                scanProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinished(String path, boolean isCustomFile, boolean success, String error) {
                scanProgress.setVisibility(View.GONE);
                // Only the path decides: null shows the download error, and any other value is
                // opened.
                if (path == null) {
                    Toast.makeText(MainActivity.this, R.string.error_download, Toast.LENGTH_LONG).show();
                } else {
                    openFile(new File(path));
                }
            }
        }, name);
    }

    /** Lists a handed-over book file with the scanned ones, and opens it. */
    public void openFile(File file) {
        BookFile book = new BookFile(file.getName(), file.getAbsolutePath());
        // Remembered so that onBooksFound lists it after later scans too; the list may hold the
        // same file more than once.
        handedOver.add(book);
        // The library list gets it once and is refreshed only when it was not already there.
        if (!scanned.contains(book)) {
            scanned.add(book);
            showBooks();
        }
        openBook(book);
    }

    /** Scans the shared storage for books. */
    public void scanBooks() {
        scanner.scanPaths(Collections.singletonList(Environment.getExternalStorageDirectory().getAbsolutePath()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On API 30 and later the answer to request 106 comes back here; permission is checked
        // afresh rather than read from resultCode.
        if (requestCode == 106 && Build.VERSION.SDK_INT >= 30) {
            onPermissionAnswered(PermissionUtils.hasStoragePermission(this));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 105) {
            onPermissionAnswered(PermissionUtils.hasStoragePermission(this));
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onPermissionAnswered(boolean granted) {
        if (granted) {
            scanBooks();
        } else {
            Toast.makeText(getApplicationContext(), R.string.widget_permission_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        // Listeners are cleared so that tasks finishing later do not call into a destroyed
        // activity.
        scanner.clearListener();
        shareTask.clearListener();
        // Running purge ends any pending undo: files waiting in cache/removed are deleted.
        purge.run();
        Dialogs.getInstance().clearListener();
        billing.clearListener();
        billing.disconnect();
        djvuViewer.clearListener();
        djvuViewer.close();
        super.onDestroy();
    }

    // Purchases: remove ads, donate, restore.

    public void buy(String sku) {
        billing.launchPurchaseFlow(this, billing.getSkuDetails().get(sku));
    }

    public void restorePurchases() {
        // The dialog opens first; queryPurchases answers through the billing listener.
        Dialogs.getInstance().showRestorePurchasesDialog(this);
        billing.queryPurchases();
    }

    @Override
    public void showError(int errorid) {
        Toast.makeText(this, errorid, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAdsEnabled() {
        removeAdsButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAdsDisabled() {
        removeAdsButton.setVisibility(View.GONE);
    }

    /**
     * Opens a book in the reader for its format, at the last page read when it is the last book
     * opened.
     */
    public void openBook(BookFile book) {
        PreferenceStore prefs = PreferenceStore.getInstance();
        // Every open, of any format, adds one to RATING_READ_COUNT.
        prefs.putInt("RATING_READ_COUNT", prefs.getInt("RATING_READ_COUNT", 0) + 1);
        adapter.setSelectedPath(book.getPath());
        bookPath = book.getPath();
        // Lower-cased in the root locale so that the extension checks ignore case: BOOK.PDF
        // matches .pdf.
        String name = book.getPath().toLowerCase(Locale.ROOT);
        // The saved page applies only to the path last opened; any other book starts at 0. The
        // text reader is opened without it.
        int page = book.getPath().equals(prefs.getString("LAST_OPEN_FILEPATH", null)) ? prefs.getInt("LAST_OPEN_PAGE", 0) : 0;
        if (name.endsWith(".cbr") || name.endsWith(".cbz")) {
            showReader(comicViewer);
            comicViewer.openComic(book.getPath(), null, page);
        } else if (name.endsWith(".pdf")) {
            showReader(pdfLayout);
            // The PDF viewer is given at least page 1, so a stored 0 becomes page 1.
            pdfViewer.loadDocument(Uri.fromFile(new File(book.getPath())), Math.max(page, 1), null);
        } else if (name.endsWith(".djvu")) {
            showReader(djvuLayout);
            djvuViewer.openDocument(page, book.getFilename(), book.getPath());
            // Reports the opening page at once, so progress and the bookmark icon are set without
            // waiting for a page change.
            djvuListener.onPageSelected(djvuViewer.currentPage);
        } else if (Arrays.asList(BookFormats.FORMAT_EXTENSIONS).stream().anyMatch(name::endsWith)) {
            // The other formats are text books.
            showReader(bookReader);
            // The listener is set and attached before open(), so the reader has it from the start.
            // A path that matches no extension opens nothing.
            bookReader.setListener(this);
            bookReader.attachListeners();
            bookReader.open(book.getFilename(), book.getPath());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The DjVu viewer is attached and refreshed on every resume, even when it is not shown;
        // onPause pauses its search.
        djvuViewer.attachListeners();
        djvuViewer.refreshPages();
    }

    @Override
    public void onPause() {
        djvuViewer.pauseSearch();
        super.onPause();
    }

    /** Shows a reader in place of the library, full screen until its controls are asked for. */
    public void showReader(View reader) {
        libraryLayout.setVisibility(View.GONE);
        reader.setVisibility(View.VISIBLE);
        showControls(false);
    }

    /** Back closes an open panel first, then the open reader, and shows the library again. */
    @Override
    public void onBackPressed() {
        // Library panels close first, one per press.
        for (View panel : new View[]{aboutBook, extensionFilter, foldersLayout}) {
            if (panel.getVisibility() == View.VISIBLE) {
                panel.setVisibility(View.GONE);
                return;
            }
        }
        // Then any open text-reader tool.
        if (closeTextTool()) {
            return;
        }
        if (comicViewer.getVisibility() == View.VISIBLE) {
            // The comic viewer is reset on closing; the PDF reader is only hidden.
            comicViewer.reset();
            showLibrary(comicViewer);
        } else if (pdfLayout.getVisibility() == View.VISIBLE) {
            showLibrary(pdfLayout);
        } else if (bookReader.getVisibility() == View.VISIBLE) {
            // The text reader is closed before it is hidden.
            bookReader.close();
            showLibrary(bookReader);
        } else if (djvuLayout.getVisibility() == View.VISIBLE) {
            // The search history closes first, then the reader.
            if (djvuViewer.hideContent()) {
                closeDjvuViewer();
            }
        } else {
            super.onBackPressed();
        }
    }

    // The text reader's events: it shows title, author and chapter line itself; a tap on its
    // toolbar asks for a page to go to. Pages are counted from 0 here, as bookmarks keep them.

    /** The page shown is kept as read, and the ribbon shows on a bookmarked page. */
    @Override
    public void onPageChanged(int pageNumber) {
        // Progress is saved as pageNumber + 1 of the widget's page total, e.g. page 0 of 240 saves
        // 1 of 240.
        keepReading(pageNumber, bookReader.bookWidget.getPagePosition().total);
        showRibbon(pageNumber);
    }

    /** The ribbon shows when this page (from 0) of the open text book is bookmarked. */
    public void showRibbon(int pageNumber) {
        String sha1 = bookSha1();
        // Searches all stored bookmark groups for one with this book's sha1 and a mark on this
        // page; with no sha1 the ribbon hides.
        bookReader.setBookmarkIconVisible(sha1 != null && PreferenceStore.getInstance().getBookmarks().stream()
                .anyMatch(marks -> marks.getBookSha1().equals(sha1) && marks.getBookmarkList().stream().anyMatch(mark -> mark.getPageNum() == pageNumber)));
    }

    @Override
    public void onToolbarShown() {
    }

    /** The toolbar hid: its search history goes with it. */
    @Override
    public void onToolbarHidden() {
        closeTextTool();
    }

    /** A web link tapped on the page opens; the text selected and chosen on the page's panel is kept as a quote. */
    @Override
    public void onLinkClicked(String message) {
        // A lower-case scheme followed by :// and text without spaces, or mailto: with text,
        // counts as a web link and is opened. Anything else is quote text.
        if (message.matches("[a-z][a-z0-9+.-]*://\\S+|mailto:\\S+")) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(message)));
            } catch (ActivityNotFoundException e) {
                // When no app can open the link, the exception is printed and nothing else
                // happens.
                e.printStackTrace();
            }
            return;
        }
        List<BookQuote> quotes = PreferenceStore.getInstance().getBookQuotes();
        // entry() finds or adds this book's quote group, keyed by sha1, and the whole list is
        // saved.
        entry(quotes, new BookQuote(bookSha1())).addQuote(message);
        PreferenceStore.getInstance().saveBookQuotes(quotes);
    }

    @Override
    public void onAddBookmarkClicked() {
        List<Bookmark> marks = PreferenceStore.getInstance().getBookmarks();
        // The widget counts pages from 1 and bookmarks keep them from 0, hence the - 1.
        entry(marks, new Bookmark(bookSha1())).addBookmark(this, bookReader.bookWidget.getPagePosition().page - 1);
        PreferenceStore.getInstance().saveBookmarks(marks);
        bookReader.setBookmarkIconVisible(true);
    }

    /** The open text book's key for its bookmarks, quotes and searches (the sha1 of its file); null with none. */
    public String bookSha1() {
        Book book = bookReader.bookWidget.getCurrentBookDescription();
        // Looked up by path; a path with no known hash is hashed once and the result kept.
        return book == null ? null : BookInfoRepository.getInstance().sha1Of(book.getPath());
    }

    /** The entry equal to key (the same book's), added to the list when it has none. */
    public static <T> T entry(List<T> list, T key) {
        // Matching uses equals, as indexOf does. With [A, B] and a key equal to B, the stored B is
        // returned; a key equal to no entry is appended and returned.
        int index = list.indexOf(key);
        if (index < 0) {
            list.add(key);
        }
        // When it was appended, the key itself is the entry, so changes made to it show in the
        // list.
        return index < 0 ? key : list.get(index);
    }

    public void initTextTools() {
        bookDetails = findViewById(R.id.book_details);
        bookReaderMenu = findViewById(R.id.book_reader_menu);
        bookSearchHistory = findViewById(R.id.book_search_history);
        bookSearchField = findViewById(R.id.et_book_search);
        clearBookHistoryButton = findViewById(R.id.tv_book_clear_history);
        // All three tools report to the one TextTools listener.
        bookDetails.setListener(textTools);
        bookReaderMenu.setListener(textTools);
        bookSearchHistory.listener = textTools;
        findViewById(R.id.tv_book_contents).setOnClickListener(v -> {
            String sha1 = bookSha1();
            // The panel is given the indexes of this book's bookmark and quote groups in the
            // stored lists, -1 when there is none.
            bookDetails.setBook(bookReader.getBookName(), bookReader.getAuthor(), bookReader.getToc(),
                    PreferenceStore.getInstance().getBookmarks().indexOf(new Bookmark(sha1)),
                    PreferenceStore.getInstance().getBookQuotes().indexOf(new BookQuote(sha1)));
            bookDetails.setVisibility(View.VISIBLE);
        });
        findViewById(R.id.tv_book_settings).setOnClickListener(v -> {
            // The menu is filled with the reader's current values before it opens.
            bookReaderMenu.refresh(bookReader.getFontSizeValue(), bookReader.getLineSpaceValue());
            bookReaderMenu.showMenu();
            bookReaderMenu.setVisibility(View.VISIBLE);
        });
        bookSearchField.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // Focusing the search field shows this book's history, making an empty one when
                // there is none.
                bookSearchHistory.setHistory(entry(searchHistories, new BookSearchHistory(bookSha1())));
                bookSearchHistory.setVisibility(View.VISIBLE);
            }
        });
        bookSearchField.setOnEditorActionListener((v, actionId, event) -> {
            String query = bookSearchField.getText().toString().trim();
            // Only the keyboard's search action with text that is not blank runs a search; false
            // leaves other actions to the field.
            if (actionId != EditorInfo.IME_ACTION_SEARCH || query.isEmpty()) {
                return false;
            }
            textTools.onSearchSelected(query);
            return true;
        });
        clearBookHistoryButton.setOnClickListener(v -> {
            BookSearchHistory history = entry(searchHistories, new BookSearchHistory(bookSha1()));
            // Empties the book's history in memory and shows it.
            history.clear();
            bookSearchHistory.setHistory(history);
        });
    }

    /** Closes the text reader's open tool (its panel, menu or search history); false when none is open. */
    public boolean closeTextTool() {
        boolean open = false;
        // Every tool is hidden on every call; open records whether any was showing, so Back knows
        // whether the press was used up.
        for (View tool : new View[]{bookDetails, bookReaderMenu, bookSearchHistory, clearBookHistoryButton}) {
            open |= tool.getVisibility() == View.VISIBLE;
            tool.setVisibility(View.GONE);
        }
        // The panel and the spinner listeners are reset, and the search field loses focus and its
        // keyboard, even when no tool was open.
        bookDetails.reset();
        bookReaderMenu.clearSpinnerListeners();
        bookSearchField.clearFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(bookSearchField.getWindowToken(), 0);
        return open;
    }

    /** The text reader's tools' events. */
    public class TextTools implements BookDetailsViewer.BookDetailsViewerListener, BookReaderMenu.MenuListener, HistoryVisibilityListener {
        /** A chapter of the contents: its paragraph. */
        @Override
        public void onTocItemSelected(int paragraph) {
            closeTextTool();
            // goToPage is given the paragraph number that the contents entry carries.
            bookReader.goToPage(paragraph);
        }

        /** A bookmark: its page. */
        @Override
        public void onBookmarkClick(int page) {
            closeTextTool();
            // jumpToPage takes the bookmark's page as stored, counted from 0.
            bookReader.jumpToPage(page);
        }

        /** A bookmark to delete: its id. */
        @Override
        public void onBookmarkDelete(int bookmarkId) {
            List<Bookmark> marks = PreferenceStore.getInstance().getBookmarks();
            entry(marks, new Bookmark(bookSha1())).removeBookmark(bookmarkId);
            PreferenceStore.getInstance().saveBookmarks(marks);
            bookDetails.removeBookmark(bookmarkId);
            // Checks the ribbon again for the page shown, turning the widget's 1-based page into a
            // 0-based one.
            showRibbon(bookReader.bookWidget.getPagePosition().page - 1);
        }

        /** A quote to delete: its id. */
        @Override
        public void onQuoteDelete(int quoteId) {
            List<BookQuote> quotes = PreferenceStore.getInstance().getBookQuotes();
            entry(quotes, new BookQuote(bookSha1())).removeQuote(quoteId);
            PreferenceStore.getInstance().saveBookQuotes(quotes);
            bookDetails.removeQuote(quoteId);
        }

        /** A quote tapped: its text, found in the book (by its first paragraph: a search finds no line break). */
        @Override
        public void onQuoteClick(String quote) {
            closeTextTool();
            // Only the text before the first line break is searched; a quote without one is
            // searched whole.
            bookReader.findText(quote.split("\n")[0]);
        }

        @Override
        public void onFontSizeIncrease() {
            bookReader.increaseFontSize();
            // The value is read back from the reader after each step, so the menu shows what it
            // now holds.
            bookReaderMenu.setFontSizeText(bookReader.getFontSizeValue());
        }

        @Override
        public void onFontSizeDecrease() {
            bookReader.decreaseFontSize();
            bookReaderMenu.setFontSizeText(bookReader.getFontSizeValue());
        }

        @Override
        public void onLineSpaceIncrease() {
            bookReader.increaseLineSpacing();
            bookReaderMenu.setLineSpaceText(bookReader.getLineSpaceValue());
        }

        @Override
        public void onLineSpaceDecrease() {
            bookReader.decreaseLineSpacing();
            bookReaderMenu.setLineSpaceText(bookReader.getLineSpaceValue());
        }

        @Override
        public void onBackgroundTap() {
            closeTextTool();
        }

        @Override
        public void onColorProfileSelected(int position) {
            bookReader.setColorProfile(position);
        }

        @Override
        public void onFontFamilySelected(int position) {
            bookReader.setFontFamily(position);
        }

        @Override
        public void onTextAlignSelected(int position) {
            bookReader.setTextAlign(position);
        }

        @Override
        public void onPageMarginsChanged(boolean isChecked) {
            bookReader.setPageMargins(isChecked);
        }

        @Override
        public void onHistoryVisibilityChanged(boolean visible) {
            clearBookHistoryButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /** A search typed or picked from the history: kept in the book's history and run. */
        @Override
        public void onSearchSelected(String query) {
            // The query enters this book's history before the search runs, and the field shows it
            // even when it was picked from the list.
            entry(searchHistories, new BookSearchHistory(bookSha1())).addToHistory(query);
            bookSearchField.setText(query);
            closeTextTool();
            bookReader.findText(query);
        }
    }

    @Override
    public void onBookOpened(String name) {
        setTitle(name);
    }

    /** A text book the reader's page kept over a restart shows again, at its place. */
    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // The reader still has its book after the activity is made again: bookPath, the reader's
        // visibility and its listener are restored, and open() is not called again.
        if (bookReader.bookWidget.getCurrentBookDescription() != null) {
            bookPath = bookReader.bookWidget.getCurrentBookDescription().getPath();
            showReader(bookReader);
            bookReader.setListener(this);
        }
    }

    /** Hides a reader and shows the library again, with the system bars. */
    public void showLibrary(View reader) {
        reader.setVisibility(View.GONE);
        libraryLayout.setVisibility(View.VISIBLE);
        showControls(true);
    }

    /** Shows or hides the host's controls over a reader: the system bars and the PDF page buttons. */
    public void showControls(boolean shown) {
        // The PDF page buttons follow the system bars whichever reader is shown.
        pdfControls.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (shown) {
            WindowUtils.showSystemBars(this);
        } else {
            WindowUtils.hideSystemBars(this);
        }
    }

    /** Keeps the page shown as the last page read of the open book (the readers' page numbering). */
    public void keepLastPage(int page) {
        // One last page is kept for the whole app, tied to bookPath; openBook uses it only when
        // that same path opens again.
        PreferenceStore.getInstance().putString("LAST_OPEN_FILEPATH", bookPath);
        PreferenceStore.getInstance().putInt("LAST_OPEN_PAGE", page);
    }

    /** Keeps how far the open book was read, for its card: the page shown (from 0) of its pages. */
    public void keepReading(int page, int pages) {
        // Stored as pages read = page + 1: page 0 of 120 saves 1 of 120.
        BookInfoRepository.getInstance().saveReading(bookPath, page + 1, pages);
    }

    /** The PDF reader's events: a tap toggles the controls; the page shown is kept (the viewer's own thread). */
    public class PdfListener implements ItemClickListener {
        @Override
        public void onClick() {
            showControls(pdfControls.getVisibility() != View.VISIBLE);
        }

        @Override
        public void onPageChanged(int index) {
            // The index is stored as given; openBook raises 0 to 1 when the PDF opens again.
            keepLastPage(index);
        }
    }

    /** The comic reader's events: the page shown is kept as the last page read of the book. */
    public final ComicListener comicListener = new ComicListener();

    public class ComicListener implements ComicViewer.PageListener, ComicViewPager.SwipeOutListener {
        @Override
        public void onPageSelected(int page) {
            // Each page updates both the last page read and the card's progress.
            keepLastPage(page);
            keepReading(page, comicViewer.pageCount);
        }

        @Override
        public void onControlsShown() {
            showControls(true);
        }

        @Override
        public void onControlsHidden() {
            showControls(false);
        }

        @Override
        public void onSwipeOutStart() {
            Toast.makeText(MainActivity.this, R.string.comic_first_page, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSwipeOutEnd() {
            Toast.makeText(MainActivity.this, R.string.comic_last_page, Toast.LENGTH_SHORT).show();
        }
    }

    public void closeDjvuViewer() {
        // The settings menu is hidden too, since it serves the DjVu screen.
        djvuViewer.close();
        settingsMenu.setVisibility(View.GONE);
        showLibrary(djvuLayout);
    }

    public void initDjvuViewer() {
        djvuLayout = findViewById(R.id.djvu_layout);
        djvuToolbar = findViewById(R.id.djvu_toolbar);
        djvuViewer = findViewById(R.id.djvu_viewer);
        djvuSearchField = findViewById(R.id.et_djvu_search);
        clearHistoryButton = findViewById(R.id.tv_djvu_clear_history);
        settingsMenu = findViewById(R.id.reader_settings_menu);
        // djvuListener is a field initialised with the object, so it already exists when onCreate
        // calls this.
        djvuViewer.setListener(djvuListener);
        djvuSearchField.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // Focus shows the viewer's own search history.
                djvuViewer.showSearchHistory();
            }
        });
        djvuSearchField.setOnEditorActionListener((v, actionId, event) -> {
            String query = djvuSearchField.getText().toString().trim();
            if (actionId != EditorInfo.IME_ACTION_SEARCH || query.isEmpty()) {
                return false;
            }
            djvuViewer.startSearch(query, true);
            return true;
        });
        clearHistoryButton.setOnClickListener(v -> djvuViewer.clearSearchHistory());
        findViewById(R.id.tv_djvu_settings).setOnClickListener(v -> settingsMenu.setVisibility(View.VISIBLE));

        // The menu's single callback closes it.
        settingsMenu.setListener(() -> settingsMenu.setVisibility(View.GONE));
        settingsMenu.scrollOrientationSpinner.setAdapter(ArrayAdapter.createFromResource(this, R.array.scroll_orientations, android.R.layout.simple_spinner_dropdown_item));
        // Scroll type 0 maps to item 0 and any other type to item 1.
        settingsMenu.scrollOrientationSpinner.setSelection(djvuViewer.scrollType == 0 ? 0 : 1);
        settingsMenu.scrollOrientationSpinner.setOnItemSelectedListener(new SpinnerListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Items follow the reader's scroll types: 0 vertical, 1 horizontal.
                if (position != (djvuViewer.scrollType == 0 ? 0 : 1)) {
                    // Toggles only when the choice differs from the viewer's type, so setting the
                    // selection from onScrollTypeChanged does not flip it back.
                    djvuViewer.toggleScrollType();
                }
            }
        });
        settingsMenu.colorProfileSpinner.setAdapter(ArrayAdapter.createFromResource(this, R.array.reader_color_profiles, android.R.layout.simple_spinner_dropdown_item));
        // Item 1 is night mode, read from NIGHT_MODE.
        settingsMenu.colorProfileSpinner.setSelection(PreferenceStore.getInstance().getBoolean("NIGHT_MODE", false) ? 1 : 0);
        settingsMenu.colorProfileSpinner.setOnItemSelectedListener(new SpinnerListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Night inverts the pages; the reader takes it when it opens the book, so an open book is opened again.
                if ((position == 1) != PreferenceStore.getInstance().getBoolean("NIGHT_MODE", false)) {
                    PreferenceStore.getInstance().putBoolean("NIGHT_MODE", position == 1);
                    // The page is read before close(), then the document is opened again at that
                    // page with the last file name and path.
                    if (djvuViewer.getDoc() != null) {
                        int page = djvuViewer.currentPage;
                        djvuViewer.close();
                        djvuViewer.openDocument(page, djvuViewer.lastFileName, djvuViewer.lastFilePath);
                    }
                }
            }
        });
    }

    /** The saved page (the DjVu bookmark) at the reader's page, or null. */
    public SavedPage findSavedPage(List<SavedPage> pages) {
        for (SavedPage page : pages) {
            // A saved page matches on the viewer's current page and its last file name.
            if (page.getPage() == djvuViewer.currentPage && page.getFilename().equals(djvuViewer.lastFileName)) {
                return page;
            }
        }
        return null;
    }

    public final DjvuViewer.DjvuViewerListener djvuListener = new DjvuViewer.DjvuViewerListener() {
        @Override
        public void onPageSelected(int pageNum) {
            // Progress needs the page count, so it is skipped while no document is loaded; the
            // bookmark icon is updated either way.
            if (djvuViewer.getDoc() != null) {
                keepReading(pageNum, djvuViewer.getDoc().getPagesCount());
            }
            djvuViewer.setBookmarkVisible(findSavedPage(PreferenceStore.getInstance().getSavedPages()) != null);
        }

        @Override
        public void onScrollTypeChanged(int scrollType) {
            // Keeps the spinner in step when the viewer changes its scroll type itself.
            settingsMenu.scrollOrientationSpinner.setSelection(scrollType == 0 ? 0 : 1);
        }

        @Override
        public void onSearchClosed() {
            djvuSearchField.clearFocus();
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(djvuSearchField.getWindowToken(), 0);
        }

        @Override
        public void onSearchVisibilityChanged(boolean visible) {
            clearHistoryButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onDocumentFailed() {
            Toast.makeText(MainActivity.this, R.string.error_open_book, Toast.LENGTH_SHORT).show();
            // A document that fails to open shows a message and returns to the library.
            closeDjvuViewer();
        }

        @Override
        public void onError(int code) {
            Toast.makeText(MainActivity.this, code, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onBookmarkClicked() {
            List<SavedPage> pages = PreferenceStore.getInstance().getSavedPages();
            SavedPage saved = findSavedPage(pages);
            if (saved == null) {
                // Toggles: adds a saved page here when there is none, removes the one found
                // otherwise, then saves the whole list.
                pages.add(new SavedPage(djvuViewer.lastFileName, djvuViewer.currentPage));
            } else {
                pages.remove(saved);
            }
            PreferenceStore.getInstance().saveSavedPages(pages);
            // The icon shows only when a page was just added.
            djvuViewer.setBookmarkVisible(saved == null);
        }

        @Override
        public void onCurrentPageClicked() {
            Dialogs.getInstance().showSelectPageDialog(MainActivity.this);
        }

        @Override
        public void onPanelVisibilityChanged(int visibility) {
            // The toolbar takes the same visibility constant as the panel.
            djvuToolbar.setVisibility(visibility);
        }
    };

    /** A spinner listener that only hears selections. */
    public abstract static class SpinnerListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    // Scan events.

    @Override
    public void onScanStarted() {
        scanProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onScanFinished() {
        scanProgress.setVisibility(View.GONE);
    }

    @Override
    public void onBooksFound(List<BookFile> files) {
        // The scan result replaces the list; handed-over books missing from it and not marked
        // removed are added back.
        scanned = files;
        for (BookFile book : handedOver) {
            if (!scanned.contains(book) && !book.isRemoved()) {
                scanned.add(book);
            }
        }
        // The repository is given the same list, which getAdditionalPaths searches.
        BookInfoRepository.getInstance().books = scanned;
        showBooks();
    }

    /** Shows the scanned books of the chosen formats. */
    public void showBooks() {
        List<BookFile> shown = new ArrayList<>();
        for (BookFile book : scanned) {
            // An empty formats list shows every book.
            if (formats.isEmpty() || ExtensionFilter.suits(book.getPath(), formats)) {
                shown.add(book);
            }
        }
        adapter.setBooks(shown);
    }

    // Library events.

    @Override
    public void onBookClicked(BookFile book) {
        openBook(book);
    }

    @Override
    public void onMoreClicked(BookFile book, View view) {
        aboutBook.setBook(book);
        aboutBook.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSearchStarted() {
    }

    @Override
    public void onItemsChanged() {
    }

    @Override
    public void onRatingAnswered(int type) {
        // Any answer turns the rating prompt off for good.
        PreferenceStore.getInstance().putBoolean("SHOW_RATING_APP", false);
        adapter.removeRating(type);
    }

    // Dialog events.

    @Override
    public void onValidationError(int msgId) {
        Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPageSelected(int page) {
        // The page dialog serves three readers; whichever is visible takes the page. The PDF
        // reader is not among them.
        if (comicViewer.getVisibility() == View.VISIBLE) {
            comicViewer.goToPage(page);
        } else if (djvuLayout.getVisibility() == View.VISIBLE) {
            djvuViewer.goToPage(page);
        } else if (bookReader.getVisibility() == View.VISIBLE) {
            bookReader.jumpToPage(page);
        }
    }

    @Override
    public void onBookmarkUpdated(int id, String bookmarkName, boolean isOnline) {
        List<Bookmark> marks = PreferenceStore.getInstance().getBookmarks();
        // Renames in this book's stored bookmark group, saves the list, then updates the open
        // panel.
        entry(marks, new Bookmark(bookSha1())).updateBookmarkName(id, bookmarkName);
        PreferenceStore.getInstance().saveBookmarks(marks);
        bookDetails.renameBookmark(id, bookmarkName);
    }

    @Override
    public void onBookmarkDeleted(int bookmarkId, boolean isOnline) {
        textTools.onBookmarkDelete(bookmarkId);
    }

    @Override
    public void onQuoteNoteUpdated(int id, String quoteNote) {
        List<BookQuote> quotes = PreferenceStore.getInstance().getBookQuotes();
        entry(quotes, new BookQuote(bookSha1())).updateQuoteNote(id, quoteNote);
        PreferenceStore.getInstance().saveBookQuotes(quotes);
        bookDetails.updateQuoteNote(id, quoteNote);
    }

    @Override
    public void onFileRenamed(BookFile oldFile, BookFile newFile, String hash) {
        adapter.replaceBook(oldFile, newFile);
        // The renamed file keeps the old content hash, so its marks and progress stay with it; the
        // hash is also saved under the new path.
        scanned.replaceAll(book -> book.equals(oldFile) ? newFile : book);
        newFile.setSha1(hash);
        BookInfoRepository.getInstance().saveSha1(newFile.getPath(), hash);
        // An open book card showing the old file switches to the new one.
        if (oldFile.equals(aboutBook.book)) {
            aboutBook.showBook(newFile);
        }
    }

    // Book card events.

    @Override
    public void onRestore(BookFile book) {
        // The file is looked for by file name in the cache folder where onDelete moved it.
        File removed = new File(getCacheDir(), "removed/" + book.getFilename());
        if (!removed.exists() || !AppUtils.moveFile(removed, new File(book.getPath()))) {
            Toast.makeText(this, R.string.error_restore_file, Toast.LENGTH_SHORT).show();
            return;
        }
        snackbar.setVisibility(View.GONE);
        // The restored book is added to scanned and the list is shown again.
        scanned.add(book);
        showBooks();
        if (aboutBook.getVisibility() == View.VISIBLE) {
            // Setting the card's own book again refreshes what it shows.
            aboutBook.setBook(aboutBook.book);
        }
    }

    @Override
    public void onEdit(BookFile book) {
        Dialogs.getInstance().showRenameDialog(this, book);
    }

    /** Moves the file out of the library; it is gone for good when the undo time ends. */
    @Override
    public void onDelete(BookFile book) {
        // A pending purge is cancelled and run now, so the earlier delete becomes final before
        // this one starts and only one delete can be undone.
        snackbar.removeCallbacks(purge);
        purge.run();
        File removed = new File(getCacheDir(), "removed/" + book.getFilename());
        // mkdirs makes sure cache/removed exists before the move.
        removed.getParentFile().mkdirs();
        if (!AppUtils.moveFile(new File(book.getPath()), removed)) {
            Toast.makeText(this, R.string.error_delete_file, Toast.LENGTH_SHORT).show();
            return;
        }
        adapter.removeBook(book);
        scanned.remove(book);
        if (aboutBook.getVisibility() == View.VISIBLE) {
            aboutBook.setBook(aboutBook.book);
        }
        snackbar.messageView.setText(getString(R.string.book_deleted, book.getFilename()));
        snackbar.setOnClickListener(() -> onRestore(book));
        snackbar.setVisibility(View.VISIBLE);
        // After 5000 ms, purge hides the message and deletes the file; onRestore before then moves
        // it back.
        snackbar.postDelayed(purge, 5000);
    }

    @Override
    public void onShare(BookFile book) {
        shareTask.startShare(book.getPath(), book.getFilename(), this);
    }

    @Override
    public void onFileMenu(String path, View anchor) {
        // The menu acts on a new BookFile made from the path, not on the listed object.
        BookFile copy = new BookFile(new File(path).getName(), path);
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add(R.string.open).setOnMenuItemClickListener(item -> {
            openBook(copy);
            return true;
        });
        menu.getMenu().add(R.string.share).setOnMenuItemClickListener(item -> {
            onShare(copy);
            return true;
        });
        menu.getMenu().add(R.string.delete).setOnMenuItemClickListener(item -> {
            onDelete(copy);
            return true;
        });
        menu.show();
    }

    // Format filter and hidden folders.

    @Override
    public void onApply(List<String> formats) {
        this.formats = formats;
        extensionFilter.setVisibility(View.GONE);
        showBooks();
    }

    @Override
    public void onCancel() {
        // Cancel clears the format filter, so every book shows.
        onApply(new ArrayList<>());
    }

    public void addFolder(EditText field) {
        String folder = field.getText().toString().trim();
        // Blank entries and folders already listed are ignored; the field is cleared only when a
        // folder was added.
        if (!folder.isEmpty() && !folderAdapter.filters.contains(folder)) {
            folderAdapter.addFilter(folder);
            field.setText("");
            saveFolders();
        }
    }

    @Override
    public void onFilterDelete(String folder) {
        folderAdapter.removeFilter(folder);
        saveFolders();
    }

    /** Keeps the hidden folders where FileScanner.isExcluded reads them, and shows the library without them. */
    public void saveFolders() {
        // Joined with ';' to match how onCreate splits them.
        PreferenceStore.getInstance().putString("DIR_FILTER_LIST", TextUtils.join(";", folderAdapter.filters));
        // The adapter rebuilds its items, so the change shows at once.
        adapter.rebuildItems();
    }
}
