package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.billing.BillingManager;
import app.books.BookFormats;
import app.books.list.BookAdapter;
import app.ebook.util.Dialogs;
import app.files.BookScanner;
import app.storage.PreferenceStore;
import base.BaseActivity;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.App;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.BookReader;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.BookFile;
import utils.PermissionUtils;

/** The launcher: the library of books found on storage. */
public class MainActivity extends BaseActivity implements BookScanner.ScanListener, BookAdapter.AdapterCallback,
        Dialogs.DialogListener, BillingManager.BillingListener, BookReader.BookReaderListener {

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
    /** The reader of text books, over the library while a book is open. */
    public BookReader bookReader;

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
        bookReader = findViewById(R.id.book_reader);
        Dialogs.getInstance().setListener(this);
        billing = new BillingManager(getApplicationContext());
        billing.setListener(this);
        removeAdsButton = findViewById(R.id.btn_remove_ads);
        removeAdsButton.setOnClickListener(v -> buy("remove_ads_v1"));
        findViewById(R.id.btn_donate).setOnClickListener(v -> buy("donate_v1"));
        findViewById(R.id.btn_restore).setOnClickListener(v -> restorePurchases());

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

    /** Opens a book in the reader for its format; a book with no reader yet is selected. */
    public void openBook(BookFile book) {
        PreferenceStore prefs = PreferenceStore.getInstance();
        prefs.putInt("RATING_READ_COUNT", prefs.getInt("RATING_READ_COUNT", 0) + 1);
        adapter.setSelectedPath(book.getPath());
        String path = book.getPath().toLowerCase(Locale.ROOT);
        for (String extension : BookFormats.FORMAT_EXTENSIONS) {
            if (path.endsWith(extension) && !Arrays.asList(".pdf", ".djvu", ".cbr", ".cbz").contains(extension)) {
                libraryLayout.setVisibility(View.GONE);
                bookReader.setVisibility(View.VISIBLE);
                bookReader.setListener(this);
                bookReader.attachListeners();
                bookReader.open(book.getFilename(), book.getPath());
                return;
            }
        }
    }

    /** Back from a book returns to the library. */
    @Override
    public void onBackPressed() {
        if (bookReader.getVisibility() == View.VISIBLE) {
            bookReader.close();
            bookReader.setVisibility(View.GONE);
            libraryLayout.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    // Text reader events: the reader shows title, author and chapter line itself.

    @Override
    public void onPageChanged(int pageNumber) {
    }

    @Override
    public void onLoadingStarted() {
    }

    @Override
    public void onLoadingFinished() {
    }

    @Override
    public void onLinkClicked(String message) {
    }

    @Override
    public void onAddBookmarkClicked() {
    }

    @Override
    public void onBookOpened(String name) {
        setTitle(name);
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
