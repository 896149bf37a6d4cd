/*
 * Opens a book file off the main thread and reports each stage to a Callback on the main thread.
 * load stores a weak reference to the context and the path, then hands loadBook to the worker.
 * loadBook posts onLoading, opens the book, then posts onLoaded or onNoBook. Events that find no
 * callback attached set startPending or resultPending, and attach replays them later, so a screen
 * can detach and reattach without losing a result.
 */
package app.files;

import android.content.Context;

import java.lang.ref.WeakReference;

import org.zenvovel.format.BookException;

import threading.MainThreadExecutor;
import threading.BackgroundExecutor;
import app.book.Book;
import repository.BookInfoRepository;
import format.book.reader.BookReader;

public class BookLoader {

    protected final BackgroundExecutor worker;
    protected final MainThreadExecutor mainThread;

    private Callback callback;
    private WeakReference<Context> contextRef;
    private String path;

    private Book book;

    // Events raised while no callback was attached, delivered on attach
    private boolean startPending = false;
    /**
     * Set on the main thread when a finished load finds no callback. It is cleared at the start of
     * each new load and when attach delivers the stored result.
     */
    private boolean resultPending;

    public BookLoader(BackgroundExecutor worker, MainThreadExecutor mainThread) {
        this.worker = worker;
        this.mainThread = mainThread;
    }

    /**
     * Takes the given callback only when none is held, so detach must run before a different
     * callback can attach. A stored onLoading is replayed before any stored result, which keeps
     * the usual order of events.
     */
    public void attach(Callback callback) {
        if (this.callback == null)
            this.callback = callback;

        if (startPending) {
            this.callback.onLoading();
            startPending = false;
        }

        if (resultPending) {
            if (book != null)
                this.callback.onLoaded(book);
            else
                this.callback.onNoBook();
            resultPending = false;
        }
    }

    public void detach() {
        callback = null;
    }

    public void load(final Context context, final String path) {
        contextRef = new WeakReference<>(context);
        this.path = path;
        worker.execute(new Runnable() {
            public void run() {
                loadBook();
            }
        });
    }

    private void loadBook() {
        // Clearing the stored result first stops a later attach from replaying the previous load's
        // book as this one's.
        resultPending = false;
        book = null;

        mainThread.execute(new Runnable() {
            public void run() {
                if (callback != null)
                    callback.onLoading();
                else
                    startPending = true;
            }
        });

        // If the context has already been collected, no book is opened and onNoBook is reported.
        Context cx = contextRef.get();
        if (cx != null)
            try {
                // The id keys the book's saved place: the first 64 bits of the file's SHA-1.
                String sha1 = BookInfoRepository.getInstance().sha1Of(path);
                // Example: a hash starting with sixteen f digits parses as unsigned to -1L. A null
                // hash gives the id 0.
                book = BookReader.open(path, cx, sha1 != null ? Long.parseUnsignedLong(sha1.substring(0, 16), 16) : 0L);
            } catch (BookException | NullPointerException e) {
                e.printStackTrace();
                book = null;
            }
        else
            book = null;

        // A later load resets the field, so this load's result is handed on as it stands now.
        final Book loaded = book;
        mainThread.execute(new Runnable() {
            public void run() {
                if (callback != null) {
                    if (loaded != null)
                        callback.onLoaded(loaded);
                    else
                        callback.onNoBook();
                } else {
                    resultPending = true;
                }
            }
        });
    }

    public interface Callback {
        void onLoading();

        void onLoaded(Book book);

        void onNoBook();
    }
}
