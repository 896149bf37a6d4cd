/*
 * Collects book files from the device's MediaStore and from directory trees on a background
 * executor, and reports progress to a listener on the main-thread executor. scanPaths resets state
 * and starts scan, which posts a start event, merges MediaStore results and then directory results
 * through addBooks, and finally posts completion. Events that fire while no listener is set are
 * remembered in the pending flags and replayed by setListener, so a listener that attaches late
 * still sees the start, the latest book list and the completion.
 */
package app.files;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.books.BookFormats;
import app.ebook.util.BookFileFilter;
import threading.BackgroundExecutor;
import threading.MainThreadExecutor;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.BookFile;

public class BookScanner {

    public final BackgroundExecutor backgroundExecutor;
    public final MainThreadExecutor mainExecutor;
    public final WeakReference<Context> contextRef;

    public List<String> paths;
    public List<BookFile> books;
    public ScanListener listener;

    /**
     * Set on the main thread when an event fired with no listener; cleared when setListener
     * replays it or a new scan begins.
     */
    public boolean startPending = false;
    public boolean donePending;
    public boolean booksPending = false;

    public BookScanner(Context context, BackgroundExecutor backgroundExecutor, MainThreadExecutor mainExecutor) {
        this.contextRef = new WeakReference<>(context);
        this.backgroundExecutor = backgroundExecutor;
        this.mainExecutor = mainExecutor;
    }

    /**
     * Replays missed events in the order started, books found, finished, handing over a copy of
     * the list so the listener cannot change the scanner's field.
     */
    public void setListener(ScanListener listener) {
        if (this.listener == null) {
            this.listener = listener;
        }

        // если начали сканирование, когда не было слушателя, отдадим информацию
        if (startPending) {
            this.listener.onScanStarted();
            startPending = false;
        }

        if (booksPending && this.books != null) {
            this.listener.onBooksFound(new ArrayList<>(this.books));
            booksPending = false;
        }

        // если успели отсканить пока не было слушателя
        if (donePending && this.books != null) {
            this.listener.onScanFinished();
            donePending = false;
        }
    }

    public void clearListener() {
        this.listener = null;
    }

    public void scanPaths(List<String> paths) {
        this.paths = new ArrayList<>(paths);

        // Clearing books and the flags keeps events from a previous scan from being replayed for
        // this one.
        this.books = null;
        this.startPending = false;
        this.donePending = false;
        this.booksPending = false;

        backgroundExecutor.execute(this::scan);
    }

    public final void scan() {
        mainExecutor.execute(() -> {
            if (listener != null) {
                listener.onScanStarted();
            } else {
                startPending = true;
            }
        });

        // Each scan fills its own list, so a new scan cannot null or swap it; only the main thread
        // sets the books field, to what that thread is handed.
        List<BookFile> books = new ArrayList<>();

        // MediaStore results are merged first, so when an equal BookFile also turns up in a
        // directory, the MediaStore entry is the one kept.
        List<BookFile> mediaStoreBooks = new ArrayList<>();
        scanMediaStore(mediaStoreBooks);
        addBooks(books, mediaStoreBooks);

        List<BookFile> fileBooks = new ArrayList<>();
        for (String path : paths) {
            scanDirectory(fileBooks, new File(path));
        }
        addBooks(books, fileBooks);

        mainExecutor.execute(() -> {
            this.books = books;
            if (listener != null) {
                listener.onScanFinished();
            } else {
                donePending = true;
            }
        });
    }

    /**
     * Walks the tree depth first, descending into each directory the filter lets through and
     * adding every other entry as a BookFile named by its file name. listFiles returns null for an
     * unreadable or non-directory path, which ends that branch; an OutOfMemoryError or
     * StackOverflowError stops the walk but keeps the files already added.
     */
    public final void scanDirectory(List<BookFile> files, File dir) {
        try {
            File[] list = dir.listFiles(new BookFileFilter(BookFormats.FORMAT_EXTENSIONS));
            if (list != null) {
                for (File file : list) {
                    if (file.isDirectory()) {
                        scanDirectory(files, file);
                    } else {
                        files.add(new BookFile(file.getName(), file.getAbsolutePath()));
                    }
                }
            }
        } catch (OutOfMemoryError | StackOverflowError e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries external files whose MIME type matches a book format, newest modification first.
     * Formats with no known MIME type are dropped, and each remaining type gets one "MIME_TYPE=?"
     * term joined by OR, so three types give three placeholders and three arguments. If the
     * context has been collected, nothing is added.
     */
    public final void scanMediaStore(List<BookFile> books) {
        List<String> mimes = new ArrayList<>();
        for (String ext : BookFormats.FORMAT_NAMES) {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

            if (mimeType != null) {
                mimes.add(mimeType);
            }
        }

        Uri uri = MediaStore.Files.getContentUri("external");
        String[] projection = {MediaStore.Files.FileColumns.DATA};
        StringBuilder selection = new StringBuilder(MediaStore.Files.FileColumns.MIME_TYPE + "=?");
        for (int i = 1; i < mimes.size(); i++) {
            selection.append(" OR ").append(MediaStore.Files.FileColumns.MIME_TYPE).append("=?");
        }
        String[] selectionArgs = new String[mimes.size()];
        mimes.toArray(selectionArgs);

        Context context = contextRef.get();
        if (context != null) {
            Cursor cursor = context.getContentResolver().query(uri, projection, selection.toString(),
                    selectionArgs, " " + MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC"
            );

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    if (path != null) {
                        String name = path;

                        // The name is the text after the last slash, so "/sdcard/Books/a.epub"
                        // becomes "a.epub"; a path with no slash is used whole.
                        if (path.lastIndexOf("/") != -1) {
                            name = path.substring(path.lastIndexOf("/") + 1);
                        }

                        books.add(new BookFile(name, path));
                    }
                }

                cursor.close();
            }
        }
    }

    /**
     * Appends each file that is not already in books, by BookFile equality, and whose path still
     * exists on disk. A snapshot copy is posted only when something was added, so each source
     * triggers at most one onBooksFound, and the listener never holds the list the scan keeps
     * growing.
     */
    public final void addBooks(List<BookFile> books, List<BookFile> files) {
        boolean changed = false;

        for (BookFile book : files) {
            boolean exists = new File(book.getPath()).exists();

            if (!books.contains(book) && exists) {
                books.add(book);
                changed = true;
            }
        }

        if (changed) {
            List<BookFile> found = new ArrayList<>(books);
            mainExecutor.execute(() -> {
                this.books = found;
                if (listener != null) {
                    listener.onBooksFound(found);
                } else {
                    booksPending = true;
                }
            });
        }
    }

    public interface ScanListener {
        void onScanStarted();

        void onScanFinished();

        void onBooksFound(List<BookFile> files);
    }
}
