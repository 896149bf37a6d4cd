/*
 * Lists the image pages of a comic archive off the main thread and reports them to a Callback on
 * the main thread. load resets the stored result and hands loadEntries to the worker. loadEntries
 * clears the temp directory and asks the native rar reader for the image entries. If that reader
 * returns null, it reads the file as a zip instead, then sorts the names. pendingStart and
 * pendingResult hold events that arrive with no callback attached, and the entries field keeps the
 * list so attach can replay them.
 */
package app.files;

import android.content.Context;

import com.sketchpunk.jniunrar.unrar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.ebook.util.NaturalOrderComparator;
import threading.MainThreadExecutor;
import threading.BackgroundExecutor;

public class ComicLoader {

    protected final BackgroundExecutor worker;
    protected final MainThreadExecutor mainThread;

    private Callback callback;
    private WeakReference<Context> contextRef;
    private List<String> entries;
    private String archivePath;

    private boolean pendingStart = false;
    private boolean pendingResult;

    public ComicLoader(BackgroundExecutor worker, MainThreadExecutor mainThread) {
        this.worker = worker;
        this.mainThread = mainThread;
    }

    /**
     * Replaces any callback already held, then replays a stored onLoading before a stored result.
     * A null entries field maps to onNoEntries.
     */
    public void attach(Callback callback) {
        this.callback = callback;

        if (pendingStart) {
            this.callback.onLoading();
            pendingStart = false;
        }

        if (pendingResult) {
            if (entries != null) {
                this.callback.onLoaded(entries);
            } else {
                this.callback.onNoEntries();
            }
            pendingResult = false;
        }

    }

    /**
     * Empties comic_temp_dir under the app's files directory, or creates it when it is absent.
     * Only the directory's direct children are deleted, and File.delete leaves any non-empty
     * subdirectory in place.
     */
    private void clearTempDir(Context context) {
        File cacheDir = new File(context.getFilesDir(), "comic_temp_dir");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
            return;
        }
        File[] files = cacheDir.listFiles();
        for (File file : files) {
            file.delete();
        }
    }

    public void detach() {
        callback = null;
    }

    public void load(final Context context, final String archivePath) {

        contextRef = new WeakReference<>(context);

        this.archivePath = archivePath;

        // These are reset on the calling thread before the worker starts, so an attach in between
        // does not replay the previous archive's result.
        pendingResult = false;
        entries = null;

        worker.execute(new Runnable() {
            public void run() {
                loadEntries();
            }
        });
    }

    private void loadEntries() {

        mainThread.execute(new Runnable() {
            public void run() {
                if (callback != null)
                    callback.onLoading();
                else
                    pendingStart = true;
            }
        });

        final Context cx = contextRef.get();
        if (cx != null) {
            // Clear temp directory
            clearTempDir(cx);

            entries = new ArrayList<>();

            // Only a null array triggers the zip fallback. A non-null array is used as it is, even
            // an empty one, and the zip is then not tried.
            String[] result = unrar.getEntries(archivePath, ".jpg,.png,.jpeg,.gif");
            if (result == null) {
                try (ZipFile zip = new ZipFile(archivePath)) {
                    Enumeration<? extends ZipEntry> entryEnum = zip.entries();
                    ZipEntry entry;
                    String lower;
                    while (entryEnum.hasMoreElements()) {
                        entry = entryEnum.nextElement();
                        if (entry.isDirectory())
                            continue;
                        // Extensions are matched without regard to case, so PAGE01.JPG and
                        // page01.jpeg both count. The original name is stored rather than the
                        // lowered one, so it still matches the entry as it is named in the
                        // archive.
                        lower = entry.getName().toLowerCase(Locale.getDefault());
                        if (lower.endsWith(".jpg") || lower.endsWith(".gif")
                                || lower.endsWith(".png") || lower.endsWith(".jpeg")) {
                            // Insert entry to list
                            entries.add(entry.getName());
                        }
                    }
                } catch (Exception e) {
                    // Any failure while opening or reading the zip discards the partial list, so
                    // the archive is reported as having no entries.
                    System.err.println("LoadArchive " + e.getMessage());
                    entries = null;
                }

            } else {
                entries = new ArrayList<>(Arrays.asList(result));
            }

            // An empty list is turned into null, so a failure and an archive with no images both
            // lead to onNoEntries.
            if (entries != null && entries.size() > 0) {
                Collections.sort(entries, NaturalOrderComparator.instance);
            } else {
                entries = null;
            }
        } else {
            entries = null;
        }

        mainThread.execute(new Runnable() {
            public void run() {
                if (callback != null) {
                    if (entries != null && entries.size() > 0)
                        callback.onLoaded(entries);
                    else
                        callback.onNoEntries();
                } else {
                    pendingResult = true;
                }
            }
        });
    }

    public interface Callback {
        void onLoading();

        void onLoaded(List<String> entries);

        void onNoEntries();
    }
}
