/*
 * Decodes one page image from a comic archive on the worker and shows it in a PageImageView on the
 * main thread. load stores weak references to the progress bar and the view, plus the archive path
 * and entry name, then queues decode. decode first tries the native rar extractor and, when that
 * returns null, reads the entry from the file as a zip. Both paths decode the image twice: once
 * for its bounds, then scaled by a sample size taken from MainActivity's screen dimensions. On the
 * main thread the progress bar is hidden and the view is shown only when a bitmap was produced; an
 * OutOfMemoryError shows a short toast instead.
 */
package app.files;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.sketchpunk.jniunrar.unrar;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.ebook.util.AppUtils;
import threading.MainThreadExecutor;
import threading.BackgroundExecutor;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.activity.MainActivity;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.PageImageView;

public class PageBitmapLoader {

    protected final BackgroundExecutor worker;
    protected final MainThreadExecutor mainThread;
    /**
     * Weak references keep a pending decode from holding the views alive, so every main-thread
     * step checks them for null before use.
     */
    private WeakReference<ProgressBar> progressRef;
    private WeakReference<PageImageView> viewRef;
    /**
     * Written on the worker by decode and read on the main thread by the posted runnable. A null
     * value means nothing is shown.
     */
    private Bitmap bitmap = null;
    private String archivePath;
    private String entryName;

    public PageBitmapLoader(BackgroundExecutor worker, MainThreadExecutor mainThread) {
        this.worker = worker;
        this.mainThread = mainThread;
    }

    public void load(String archivePath, String entryName, ProgressBar progressBar, PageImageView view) {
        progressRef = new WeakReference<>(progressBar);
        viewRef = new WeakReference<>(view);
        this.archivePath = archivePath;
        this.entryName = entryName;
        // A page that fails to decode shows nothing rather than an earlier load's bitmap.
        bitmap = null;
        worker.execute(new Runnable() {
            public void run() {
                decode();
            }
        });
    }

    private void decode() {

        if (archivePath != null && entryName != null) {
            // A non-null array is decoded from memory through two fresh ByteArrayInputStreams, so
            // each decode pass reads its own stream from the start.
            byte[] result = unrar.extractEntryToArray(archivePath, entryName);
            try {
                if (result != null) {
                    // Decode bounds
                    BitmapFactory.Options bounds = AppUtils.decodeBounds(new ByteArrayInputStream(result));
                    // Create options
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // Sample size
                    opts.inSampleSize = AppUtils.calculateInSampleSize(bounds, MainActivity.screenHeight, MainActivity.screenWidth);
                    // Decode bitmap with sample size
                    bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(result), null, opts);
                } else {
                    // The zip entry is opened twice because bounds decoding consumes the first
                    // stream.
                    // Open comic archive
                    try (ZipFile zip = new ZipFile(archivePath)) {

                        // Find entry
                        ZipEntry entry = zip.getEntry(entryName);
                        // Decode bounds
                        BitmapFactory.Options bounds = AppUtils.decodeBounds(zip.getInputStream(entry));

                        // Create options
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        // Sample size
                        opts.inSampleSize = AppUtils.calculateInSampleSize(bounds, MainActivity.screenHeight, MainActivity.screenWidth);
                        // Decode bitmap with sample size
                        bitmap = BitmapFactory.decodeStream(zip.getInputStream(entry), null, opts);
                    } catch (IOException e) {
                        // An IOException, such as from a file that cannot be opened as a zip,
                        // leaves bitmap null, so the posted step below only hides the progress
                        // bar.
                        e.printStackTrace();
                    }
                }

                // This step is posted whether or not decoding produced a bitmap, so the progress
                // bar is hidden in both cases.
                mainThread.execute(new Runnable() {
                    public void run() {
                        ProgressBar progressBar = progressRef.get();
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        if (bitmap != null) {
                            PageImageView view = viewRef.get();
                            if (view != null) {
                                view.setImageBitmap(bitmap);
                                view.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            } catch (final OutOfMemoryError e) {
                // This catches an OutOfMemoryError from either decode path. Only the toast is
                // posted here, using the view's context, and the progress bar's visibility is left
                // unchanged.
                e.printStackTrace();
                mainThread.execute(new Runnable() {
                    public void run() {
                        PageImageView view = viewRef.get();
                        if (view != null) {
                            Toast.makeText(view.getContext(), R.string.error_oom, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } else {
            // Without a path or entry name nothing is decoded, so only the progress bar is hidden.
            mainThread.execute(new Runnable() {
                public void run() {
                    ProgressBar progressBar = progressRef.get();
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (bitmap != null) {
                        PageImageView view = viewRef.get();
                        if (view != null) {
                            view.setImageBitmap(bitmap);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }
}
