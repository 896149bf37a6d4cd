/*
 * Walks a list of folders on a background executor, collects every file that BookFileFilter
 * accepts, and on the main executor turns them into a deduplicated, filtered list that
 * PreferenceStore saves as the widget list. The listener gets onStart before the walk and onFinish
 * after the save, both on the main executor. scan stores the folders and the listener in fields
 * that the background run then reads.
 */
package app.files;

import android.text.TextUtils;

import app.books.BookFormats;
import app.ebook.util.BookFileFilter;
import app.storage.PreferenceStore;
import threading.BackgroundExecutor;
import threading.MainThreadExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.BookFile;

public class FileScanner {

    public ScanListener listener;
    public List<String> dirPaths;
    public final BackgroundExecutor backgroundExecutor;
    public final MainThreadExecutor mainExecutor;

    public FileScanner(BackgroundExecutor backgroundExecutor, MainThreadExecutor mainExecutor) {
        this.backgroundExecutor = backgroundExecutor;
        this.mainExecutor = mainExecutor;
    }

    /**
     * DIR_FILTER_LIST holds entries separated by semicolons, and a file is excluded when its path
     * contains any entry as a substring: "/Download" excludes both "/sdcard/Download/a.epub" and
     * "/sdcard/Downloads/b.pdf". An empty setting excludes nothing, and the setting is read again
     * on every call.
     */
    public static boolean isExcluded(BookFile file){
        String excluded = PreferenceStore.getInstance().getString("DIR_FILTER_LIST", "");
        String[] list = excluded.split(";");
        List<String> excludedList = new ArrayList<>(TextUtils.isEmpty(excluded) ? new ArrayList<String>() : Arrays.asList(list));
        boolean res = false;
        for(String path: excludedList){
            if(file.getPath().contains(path)){
                res = true;
                break;
            }
        }
        return res;
    }

    public void scan(List<String> dirPaths, ScanListener listener) {
        // Copied so later changes to the caller's list do not affect the walk.
        this.dirPaths = new ArrayList<>(dirPaths);
        this.listener = listener;
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                scanInBackground();
            }
        });
    }

    public final void scanInBackground() {
        mainExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(listener != null){
                    listener.onStart();
                }
            }
        });
        try {
            // A fixed half-second pause before walking; an interrupt is only logged and the scan
            // goes on.
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Each scan collects into its own list, so nothing stays from an earlier scan.
        final List<File> files = new ArrayList<>();
        for(String dir: dirPaths){
            collectFiles(files, new File(dir));
        }
        mainExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // When nothing is found the save is skipped, so the widget list saved earlier
                // stays; onFinish is still sent.
                if (files.size() > 0) {
                    List<BookFile> widgetFiles = new ArrayList<>();
                    for (File file : files) {
                        BookFile item = new BookFile(file.getName(), file.getAbsolutePath());
                        // Duplicates are judged by BookFile.equals, and excluded paths are dropped
                        // before saving.
                        if (!widgetFiles.contains(item) && !isExcluded(item)) {
                            widgetFiles.add(item);
                        }
                    }
                    PreferenceStore.getInstance().saveWidgetList(widgetFiles);
                }
                if(listener != null){
                    listener.onFinish();
                }
            }
        });
    }

    /**
     * Recurses into subdirectories and adds plain files to files. A null listing, such as from an
     * unreadable folder, is skipped. An out-of-memory or stack error ends only the branch that hit
     * it; files already added stay.
     */
    public final void collectFiles(List<File> files, File folder) {
        try {
            // Subfolders are descended into only if the filter accepts them, since only the
            // returned entries are checked with isDirectory.
            File[] list = folder.listFiles(new BookFileFilter(BookFormats.FORMAT_EXTENSIONS));
            if (list != null) {
                for (File f : list) {
                    if (f.isDirectory())
                        collectFiles(files, f);
                    else
                        files.add(f);
                }
            }
        } catch (OutOfMemoryError | StackOverflowError e) {
            e.printStackTrace();
        }
    }

    public interface ScanListener{

        void onStart();

        void onFinish();
    }
}
