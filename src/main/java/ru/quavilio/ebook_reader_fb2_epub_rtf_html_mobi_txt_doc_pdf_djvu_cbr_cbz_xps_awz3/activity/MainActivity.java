package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.activity;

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

import app.books.list.BookAdapter;
import app.books.list.FilterAdapter;
import app.ebook.util.AppUtils;
import app.ebook.util.Dialogs;
import app.files.BookScanner;
import app.files.BookShareTask;
import app.files.DownloadTask;
import app.listener.ViewListener;
import app.storage.PreferenceStore;
import base.BaseActivity;
import repository.BookInfoRepository;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.App;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.AboutBook;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.CustomSnackbar;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.ExtensionFilter;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.BookFile;
import utils.PermissionUtils;
import wa.AboutBookListener;
import wa.FilterListener;

/** The launcher: the library of books found on storage. */
public class MainActivity extends BaseActivity implements BookScanner.ScanListener, BookAdapter.AdapterCallback,
        Dialogs.DialogListener, AboutBookListener, FilterListener, FilterAdapter.FilterDeleteListener {

    /** Screen size in pixels, read by the page renderers. */
    public static int screenWidth;
    public static int screenHeight;

    public BookScanner scanner;
    public BookAdapter adapter;
    public RecyclerView bookList;
    public EditText searchField;
    public ProgressBar scanProgress;
    public View libraryLayout;

    // Library actions: the book card, rename, share, delete with undo, format filter, hidden folders.
    public AboutBook aboutBook;
    public ExtensionFilter extensionFilter;
    public View foldersLayout;
    public FilterAdapter folderAdapter;
    public CustomSnackbar snackbar;
    /** The books of the last scan, and the formats chosen to show (all when empty). */
    public List<BookFile> scanned = new ArrayList<>();
    public List<String> formats = new ArrayList<>();
    /** Books other apps handed over, listed with every scan while their files are there. */
    public final List<BookFile> handedOver = new ArrayList<>();
    public final BookShareTask shareTask = new BookShareTask(App.getComponentRegistry(), App.getAppTracker());
    /** Ends the undo time of a delete: the message goes, and the deleted file with it. */
    public final Runnable purge = () -> {
        snackbar.setVisibility(View.GONE);
        File[] removed = new File(getCacheDir(), "removed").listFiles();
        for (File file : removed == null ? new File[0] : removed) {
            file.delete();
        }
    };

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

        aboutBook = findViewById(R.id.about_book);
        aboutBook.setListener(this);
        extensionFilter = findViewById(R.id.extension_filter);
        extensionFilter.setListener(this);
        snackbar = findViewById(R.id.snackbar);
        foldersLayout = findViewById(R.id.folders_layout);
        String folders = PreferenceStore.getInstance().getString("DIR_FILTER_LIST", "");
        folderAdapter = new FilterAdapter(folders.isEmpty() ? new ArrayList<>() : Arrays.asList(folders.split(";")), this);
        RecyclerView folderList = findViewById(R.id.rv_folders);
        folderList.setLayoutManager(new LinearLayoutManager(this));
        folderList.setAdapter(folderAdapter);
        EditText folderField = findViewById(R.id.et_folder);
        findViewById(R.id.btn_add_folder).setOnClickListener(v -> addFolder(folderField));
        findViewById(R.id.btn_folders).setOnClickListener(v -> foldersLayout.setVisibility(View.VISIBLE));
        findViewById(R.id.btn_formats).setOnClickListener(v -> {
            extensionFilter.updateCount();
            extensionFilter.setVisibility(View.VISIBLE);
        });
        shareTask.setListener(new BookShareTask.ShareListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(Uri uri, String mimeType) {
                if (uri == null) {
                    Toast.makeText(MainActivity.this, R.string.error_share_file, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent send = new Intent(Intent.ACTION_SEND).setType(mimeType).putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(send, getString(R.string.share)));
            }
        });

        scanner = new BookScanner(this, App.getComponentRegistry(), App.getAppTracker());
        scanner.setListener(this);
        if (PermissionUtils.hasStoragePermission(this)) {
            scanBooks();
        } else {
            PermissionUtils.requestStoragePermission(this, 105, 106);
        }
        openIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openIntent(intent);
    }

    /**
     * Opens a book another app or the widget hands over: a file at once, a content or web link once
     * DownloadTask has copied it into Downloads.
     */
    public void openIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null || !Intent.ACTION_VIEW.equals(intent.getAction()) && !(getPackageName() + ".OPEN_WIDGET").equals(intent.getAction())) {
            return;
        }
        if ("file".equals(uri.getScheme())) {
            openFile(new File(uri.getPath()));
            return;
        }
        String name = uri.getLastPathSegment();
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    name = cursor.getString(0);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        new DownloadTask(App.getComponentRegistry(), App.getAppTracker()).start(this, uri, intent.getType(), new ViewListener() {
            @Override
            public void onSelect(int percent) {
                scanProgress.setIndeterminate(percent < 0);
                scanProgress.setProgress(percent);
            }

            @Override
            public void onCancel() {
                scanProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onOpenFile(String path, boolean isCustomFile, boolean success, String error) {
                scanProgress.setVisibility(View.GONE);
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
        handedOver.add(book);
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
        shareTask.clearListener();
        purge.run();
        Dialogs.getInstance().clearListener();
        super.onDestroy();
    }

    /** Opens a book in the reader for its format; a book with no reader yet is selected. */
    public void openBook(BookFile book) {
        PreferenceStore prefs = PreferenceStore.getInstance();
        prefs.putInt("RATING_READ_COUNT", prefs.getInt("RATING_READ_COUNT", 0) + 1);
        adapter.setSelectedPath(book.getPath());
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
        scanned = files;
        for (BookFile book : handedOver) {
            if (!scanned.contains(book) && !book.isRemoved()) {
                scanned.add(book);
            }
        }
        BookInfoRepository.getInstance().books = scanned;
        showBooks();
    }

    /** Shows the scanned books of the chosen formats. */
    public void showBooks() {
        List<BookFile> shown = new ArrayList<>();
        for (BookFile book : scanned) {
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
        adapter.replaceBook(oldFile, newFile);
        scanned.replaceAll(book -> book.equals(oldFile) ? newFile : book);
        newFile.setSha1(hash);
        BookInfoRepository.getInstance().saveSha1(newFile.getPath(), hash);
        if (oldFile.equals(aboutBook.book)) {
            aboutBook.showBook(newFile);
        }
    }

    // Book card events.

    @Override
    public void onRestore(BookFile book) {
        File removed = new File(getCacheDir(), "removed/" + book.getFilename());
        if (!removed.exists() || !AppUtils.moveFile(removed, new File(book.getPath()))) {
            Toast.makeText(this, R.string.error_restore_file, Toast.LENGTH_SHORT).show();
            return;
        }
        snackbar.setVisibility(View.GONE);
        scanned.add(book);
        showBooks();
        if (aboutBook.getVisibility() == View.VISIBLE) {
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
        snackbar.removeCallbacks(purge);
        purge.run();
        File removed = new File(getCacheDir(), "removed/" + book.getFilename());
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
        snackbar.postDelayed(purge, 5000);
    }

    @Override
    public void onShare(BookFile book) {
        shareTask.startShare(book.getPath(), book.getFilename(), this);
    }

    @Override
    public void onFileMenu(String path, View anchor) {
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
        onApply(new ArrayList<>());
    }

    public void addFolder(EditText field) {
        String folder = field.getText().toString().trim();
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
        PreferenceStore.getInstance().putString("DIR_FILTER_LIST", TextUtils.join(";", folderAdapter.filters));
        adapter.rebuildItems();
    }

    /** Back closes an open panel first. */
    @Override
    public void onBackPressed() {
        for (View panel : new View[]{aboutBook, extensionFilter, foldersLayout}) {
            if (panel.getVisibility() == View.VISIBLE) {
                panel.setVisibility(View.GONE);
                return;
            }
        }
        super.onBackPressed();
    }
}
