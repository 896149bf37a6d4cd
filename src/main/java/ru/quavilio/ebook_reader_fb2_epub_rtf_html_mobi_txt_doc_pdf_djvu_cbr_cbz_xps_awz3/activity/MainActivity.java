package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.billing.BillingManager;
import app.books.ItemClickListener;
import app.books.list.BookAdapter;
import app.ebook.util.Dialogs;
import app.ebook.util.WindowUtils;
import app.files.BookScanner;
import app.storage.PreferenceStore;
import base.BaseActivity;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.App;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.ComicViewPager;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.ComicViewer;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.PdfViewer;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.DjvuViewer;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.ReaderSettingsMenu;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.BookFile;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.SavedPage;
import utils.PermissionUtils;

/** The launcher: the library of books found on storage. */
public class MainActivity extends BaseActivity implements BookScanner.ScanListener, BookAdapter.AdapterCallback,
        Dialogs.DialogListener, BillingManager.BillingListener {

    /** Screen size in pixels, read by the page renderers. */
    public static int screenWidth;
    public static int screenHeight;

    public BookScanner scanner;
    public BookAdapter adapter;
    public RecyclerView bookList;
    public EditText searchField;
    public ProgressBar scanProgress;
    public View libraryLayout;
    public BillingManager billing;
    /** The ads state billing last reported; remove-ads is offered only while ads are enabled. */
    public boolean adsEnabled;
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        setContentView(R.layout.activity_main);
        bookList = findViewById(R.id.rv_books);
        searchField = findViewById(R.id.et_search);
        scanProgress = findViewById(R.id.pb_scan);
        libraryLayout = findViewById(R.id.library_layout);
        Dialogs.getInstance().setListener(this);
        billing = new BillingManager(getApplicationContext());
        billing.setListener(this);
        removeAdsButton = findViewById(R.id.btn_remove_ads);
        removeAdsButton.setOnClickListener(v -> buy("remove_ads_v1"));
        findViewById(R.id.btn_donate).setOnClickListener(v -> buy("donate_v1"));
        findViewById(R.id.btn_restore).setOnClickListener(v -> restorePurchases());
        comicViewer = findViewById(R.id.comic_viewer);
        comicViewer.setCallback(comicListener);
        comicViewer.viewPager.setOnSwipeOutListener(comicListener);
        comicViewer.pageNavText.setOnClickListener(v -> Dialogs.getInstance().showSelectPageDialog(this));
        pdfLayout = findViewById(R.id.pdf_layout);
        pdfViewer = findViewById(R.id.pdf_viewer);
        pdfControls = findViewById(R.id.pdf_controls);
        pdfViewer.setListener(new PdfListener());
        findViewById(R.id.btn_pdf_previous).setOnClickListener(v -> pdfViewer.goToPreviousPage());
        findViewById(R.id.btn_pdf_next).setOnClickListener(v -> pdfViewer.goToNextPage());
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
                adapter.search(s.toString());
            }
        });

        scanner = new BookScanner(this, App.getComponentRegistry(), App.getAppTracker());
        scanner.setListener(this);
        if (PermissionUtils.hasStoragePermission(this)) {
            scanBooks();
        } else {
            PermissionUtils.requestStoragePermission(this, 105, 106);
        }
        openWidgetBook(getIntent());
    }

    // A book tapped in the home-screen widget.

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openWidgetBook(intent);
    }

    public void openWidgetBook(Intent intent) {
        if ((getPackageName() + ".OPEN_WIDGET").equals(intent.getAction()) && intent.getData() != null) {
            File file = new File(intent.getData().getPath());
            openBook(new BookFile(file.getName(), file.getPath()));
        }
    }

    /** Scans the shared storage for books. */
    public void scanBooks() {
        scanner.scanPaths(Collections.singletonList(Environment.getExternalStorageDirectory().getAbsolutePath()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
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
        scanner.clearListener();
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
        Dialogs.getInstance().showRestorePurchasesDialog(this);
        billing.queryPurchases();
    }

    @Override
    public void showError(int errorid) {
        Toast.makeText(this, errorid, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAdsEnabled() {
        adsEnabled = true;
        removeAdsButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAdsDisabled() {
        adsEnabled = false;
        removeAdsButton.setVisibility(View.GONE);
    }

    /**
     * Opens a book in the reader for its format, at the last page read when it is the last book
     * opened; a book with no reader yet is selected.
     */
    public void openBook(BookFile book) {
        PreferenceStore prefs = PreferenceStore.getInstance();
        prefs.putInt("RATING_READ_COUNT", prefs.getInt("RATING_READ_COUNT", 0) + 1);
        adapter.setSelectedPath(book.getPath());
        bookPath = book.getPath();
        String name = book.getPath().toLowerCase(Locale.ROOT);
        int page = book.getPath().equals(prefs.getString("LAST_OPEN_FILEPATH", null)) ? prefs.getInt("LAST_OPEN_PAGE", 0) : 0;
        if (name.endsWith(".cbr") || name.endsWith(".cbz")) {
            showReader(comicViewer);
            comicViewer.openComic(book.getPath(), null, page);
        } else if (name.endsWith(".pdf")) {
            showReader(pdfLayout);
            pdfViewer.loadDocument(Uri.fromFile(new File(book.getPath())), Math.max(page, 1), null);
        } else if (name.endsWith(".djvu")) {
            showReader(djvuLayout);
            djvuViewer.openDocument(page, book.getFilename(), book.getPath());
            djvuListener.onPageSelected(djvuViewer.currentPage);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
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

    /** Back closes the open reader and shows the library again. */
    @Override
    public void onBackPressed() {
        if (comicViewer.getVisibility() == View.VISIBLE) {
            comicViewer.reset();
            showLibrary(comicViewer);
        } else if (pdfLayout.getVisibility() == View.VISIBLE) {
            showLibrary(pdfLayout);
        } else if (djvuLayout.getVisibility() == View.VISIBLE) {
            // The search history closes first, then the reader.
            if (djvuViewer.hideContent()) {
                closeDjvuViewer();
            }
        } else {
            super.onBackPressed();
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
        pdfControls.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (shown) {
            WindowUtils.showSystemBars(this);
        } else {
            WindowUtils.hideSystemBars(this);
        }
    }

    /** Keeps the page shown as the last page read of the open book (the readers' page numbering). */
    public void keepLastPage(int page) {
        PreferenceStore.getInstance().putString("LAST_OPEN_FILEPATH", bookPath);
        PreferenceStore.getInstance().putInt("LAST_OPEN_PAGE", page);
    }

    /** The PDF reader's events: a tap toggles the controls; the page shown is kept (the viewer's own thread). */
    public class PdfListener implements ItemClickListener {
        @Override
        public void onClick() {
            showControls(pdfControls.getVisibility() != View.VISIBLE);
        }

        @Override
        public void onItemPicked(int index) {
            keepLastPage(index);
        }
    }

    /** The comic reader's events: the page shown is kept as the last page read of the book. */
    public final ComicListener comicListener = new ComicListener();

    public class ComicListener implements ComicViewer.PageListener, ComicViewPager.SwipeOutListener {
        @Override
        public void onPageSelected(int page) {
            keepLastPage(page);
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
        djvuViewer.setListener(djvuListener);
        djvuSearchField.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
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

        settingsMenu.setListener(() -> settingsMenu.setVisibility(View.GONE));
        settingsMenu.scrollOrientationSpinner.setAdapter(ArrayAdapter.createFromResource(this, R.array.scroll_orientations, android.R.layout.simple_spinner_dropdown_item));
        settingsMenu.scrollOrientationSpinner.setSelection(djvuViewer.scrollType == 0 ? 0 : 1);
        settingsMenu.scrollOrientationSpinner.setOnItemSelectedListener(new SpinnerListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Items follow the reader's scroll types: 0 vertical, 1 horizontal.
                if (position != (djvuViewer.scrollType == 0 ? 0 : 1)) {
                    djvuViewer.toggleScrollType();
                }
            }
        });
        settingsMenu.colorProfileSpinner.setAdapter(ArrayAdapter.createFromResource(this, R.array.reader_color_profiles, android.R.layout.simple_spinner_dropdown_item));
        settingsMenu.colorProfileSpinner.setSelection(PreferenceStore.getInstance().getBoolean("NIGHT_MODE", false) ? 1 : 0);
        settingsMenu.colorProfileSpinner.setOnItemSelectedListener(new SpinnerListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Night inverts the pages; the reader takes it when it opens the book, so an open book is opened again.
                if ((position == 1) != PreferenceStore.getInstance().getBoolean("NIGHT_MODE", false)) {
                    PreferenceStore.getInstance().putBoolean("NIGHT_MODE", position == 1);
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
            if (page.getPage() == djvuViewer.currentPage && page.getFilename().equals(djvuViewer.lastFileName)) {
                return page;
            }
        }
        return null;
    }

    public final DjvuViewer.DjvuViewerListener djvuListener = new DjvuViewer.DjvuViewerListener() {
        @Override
        public void onPageSelected(int pageNum) {
            djvuViewer.setBookmarkVisible(findSavedPage(PreferenceStore.getInstance().getSavedPages()) != null);
        }

        @Override
        public void onScrollTypeChanged(int scrollType) {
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
                pages.add(new SavedPage(djvuViewer.lastFileName, djvuViewer.currentPage));
            } else {
                pages.remove(saved);
            }
            PreferenceStore.getInstance().saveSavedPages(pages);
            djvuViewer.setBookmarkVisible(saved == null);
        }

        @Override
        public void onCurrentPageClicked() {
            Dialogs.getInstance().showSelectPageDialog(MainActivity.this);
        }

        @Override
        public void onPanelVisibilityChanged(int visibility) {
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
        adapter.setBooks(files);
    }

    // Library events.

    @Override
    public void onBookClicked(BookFile book) {
        openBook(book);
    }

    @Override
    public void onMoreClicked(BookFile book, View view) {
    }

    @Override
    public void onSearchCancelled() {
    }

    @Override
    public void onItemsChanged() {
    }

    @Override
    public void onRatingAnswered(int type) {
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
        if (comicViewer.getVisibility() == View.VISIBLE) {
            comicViewer.goToPage(page);
        } else if (djvuLayout.getVisibility() == View.VISIBLE) {
            djvuViewer.goToPage(page);
        }
    }

    @Override
    public void onBookmarkUpdated(int id, String bookmarkName, boolean isOnline) {
    }

    @Override
    public void onBookmarkDeleted(int bookmarkId, boolean isOnline) {
    }

    @Override
    public void onQuoteNoteUpdated(int id, String quoteNote) {
    }

    @Override
    public void onFileRenamed(BookFile oldFile, BookFile newFile, String hash) {
    }
}
