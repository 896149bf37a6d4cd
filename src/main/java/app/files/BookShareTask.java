/*
 * Copies one book file into a "shared" folder under the app's cache on a background executor,
 * turns the copy into a content Uri through FileProvider, and reports onStart and onComplete on
 * the main executor. A result that arrives while no listener is attached is marked pending and
 * handed over by the next setListener, so a screen can detach with clearListener and reattach
 * later. startShare resets the stored result before scheduling the copy. Failures, including a
 * collected Context, arrive as onComplete with a null Uri and a null type.
 */
package app.files;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.ebook.util.AppUtils;
import threading.BackgroundExecutor;
import threading.MainThreadExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public class BookShareTask {

    public String fileName;
    public String filePath;
    public final BackgroundExecutor backgroundExecutor;
    public final MainThreadExecutor mainExecutor;

    /**
     * Held weakly so a running copy does not keep the caller's Context alive; if it is collected
     * before the copy starts, the task reports failure.
     */
    public WeakReference<Context> contextRef;

    public ShareListener listener;
    public Uri uri = null;
    public String mimeType;
    /**
     * Set on the main thread only when a result finds no listener, and cleared by setListener or
     * startShare.
     */
    public boolean pending = false;

    public BookShareTask(BackgroundExecutor backgroundExecutor, MainThreadExecutor mainExecutor) {
        this.backgroundExecutor = backgroundExecutor;
        this.mainExecutor = mainExecutor;
    }

    /**
     * The listener must not be null while a result is pending, since it is called directly. A
     * pending failure is delivered as null and null, because startShare cleared uri and mimeType
     * and the failure paths leave them unset.
     */
    public void setListener(ShareListener listener) {
        this.listener = listener;
        // Deliver a result that arrived while no listener was attached
        if (pending) {
            listener.onComplete(uri, mimeType);
            pending = false;
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1; it closes neither stream, which is left to the
     * caller.
     */
    public final void copyStream(InputStream source, OutputStream dest) throws IOException {
        byte[] buf = new byte[1024];
        int bytesRead;
        while ((bytesRead = source.read(buf)) != -1) {
            dest.write(buf, 0, bytesRead);
        }
    }

    public void clearListener() {
        this.listener = null;
    }

    public void startShare(String filePath, String fileName, Context context) {
        this.fileName = fileName;
        this.filePath = filePath;
        pending = false;
        mimeType = null;
        contextRef = new WeakReference<>(context);
        uri = null;
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                copyToCache();
            }
        });
    }

    public final void copyToCache() {
        mainExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStart();
                }
            }
        });
        final Context context = contextRef.get();
        if (context != null) {
            File file = new File(filePath);
            File tempDir = new File(context.getCacheDir(), "shared");
            // The result of mkdirs is not checked; if the folder is missing, opening temp throws
            // and the failure path runs.
            tempDir.mkdirs();
            // The copy keeps the original file name, so sharing another file of the same name
            // overwrites the earlier copy.
            File temp = new File(tempDir, fileName);
            FileInputStream in = null;
            FileOutputStream out = null;
            try {
                in = new FileInputStream(file);
                out = new FileOutputStream(temp);
                copyStream(in, out);
                // Text after the last dot, e.g. "tale.epub" gives "epub"; with no dot, lastIndexOf
                // gives -1 and the whole name is used.
                String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
                final String type = AppUtils.getMimeType(ext);
                final Uri shared = FileProvider.getUriForFile(
                        context,
                        "ru.example.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.provider",
                        temp
                );
                // The fields are set on the main thread, so a later startShare cannot change what
                // this copy reports.
                mainExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        uri = shared;
                        mimeType = type;
                        if (listener != null) {
                            listener.onComplete(shared, type);
                        } else {
                            pending = true;
                        }
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                mainExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onComplete(null, null);
                        } else {
                            pending = true;
                        }
                    }
                });
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        // Flushed and closed in finally, so the streams are released on both the
                        // success and the failure path.
                        out.flush();
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            mainExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onComplete(null, null);
                    } else {
                        pending = true;
                    }
                }
            });
        }
    }

    public interface ShareListener {

        void onStart();

        void onComplete(Uri uri, String mimeType);
    }
}
