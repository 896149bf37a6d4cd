/*
 * Saves a book from an http or https URL or from a content URI into the public Downloads directory
 * on a background executor, reporting start, progress and outcome to a ViewListener on the
 * main-thread executor. start resets the result fields, then prepareAndDownload picks a file name
 * and extension, checks that the target stays inside Downloads, and hands off to downloadUrl or
 * copyFromUri, both of which feed copyStream. The copy steps write success, path and error on the
 * background thread, and the final posted task reads them to build the onFinished call.
 */
package app.files;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

import app.listener.ViewListener;
import app.ebook.util.LenientSslSocketFactory;
import threading.BackgroundExecutor;
import threading.MainThreadExecutor;

public class DownloadTask {

    public final BackgroundExecutor backgroundExecutor;
    public final MainThreadExecutor mainExecutor;
    public WeakReference<Context> contextRef;
    public Uri uri;
    public String mimeType;
    public ViewListener listener;
    public String fileName;
    public String error;
    public boolean success;
    public String path;

    public DownloadTask(BackgroundExecutor backgroundExecutor, MainThreadExecutor mainExecutor) {
        this.backgroundExecutor = backgroundExecutor;
        this.mainExecutor = mainExecutor;
    }

    /**
     * Copies the stream into file in chunks of up to 1 KB, setting success at end of stream or
     * storing the exception message in error. With a known total, progress is posted after each
     * chunk, e.g. 1024 of 2048 bytes gives 1024*100/2048 = 50; the product is computed in long so
     * large files do not overflow. With a total of zero or less, a single -1 is posted instead. A
     * null stream writes nothing and leaves success unchanged.
     */
    public final void copyStream(InputStream in, File file, long total) {
        long bytesRead = 0L;

        if (total <= 0) mainExecutor.execute(() -> {
            if (listener != null) {
                listener.onProgress(-1);
            }
        });

        FileOutputStream out = null;
        BufferedInputStream bis = null;

        if (in != null) {
            try {
                bis = new BufferedInputStream(in);
                out = new FileOutputStream(file);

                byte[] buffer = new byte[1024];
                int bytes;

                while ((bytes = bis.read(buffer)) != -1) {
                    bytesRead += bytes;
                    out.write(buffer, 0, bytes);

                    if (total > 0) {
                        int percent = (int) ((bytesRead * 100L) / total);
                        mainExecutor.execute(() -> {
                            if (listener != null) {
                                listener.onProgress(percent);
                            }
                        });
                    }
                }

                success = true;
            } catch (IOException e) {
                e.printStackTrace();

                error = e.getMessage();

                success = false;
            } finally {
                // Output is flushed and closed before the input, each in its own try, so a failure
                // closing one still closes the other.
                if (out != null) {
                    try {
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Only a 200 response is copied. The content length is passed as the total, so a server that
     * sends no length gives -1 and the indeterminate progress path. Any other status clears
     * success and path but leaves error as start set it.
     */
    public final void downloadUrl(File file) {
        HttpURLConnection connection = null;
        BufferedInputStream bis = null;

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                try {
                    HttpsURLConnection.setDefaultSSLSocketFactory(new LenientSslSocketFactory());
                } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
                    e.printStackTrace();
                }
            }

            URL url = new URL(uri.toString());
            connection = (HttpURLConnection) url.openConnection();

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                bis = new BufferedInputStream(connection.getInputStream());
                copyStream(bis, file, connection.getContentLength());
            } else {
                success = false;
                path = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
            path = null;
            error = e.getMessage();
        } finally {
            if (connection != null) connection.disconnect();
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A content URI gives no length here, so progress is always reported as -1.
     */
    public final void copyFromUri(Context context, File file) {
        InputStream is = null;

        try {
            is = context.getContentResolver().openInputStream(uri);

            if (is != null) {
                copyStream(is, file, -1);
            } else {
                path = null;
                success = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            path = null;
            success = false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Resets success, path and error before storing the new request, so a previous download's
     * outcome cannot reach this one's onFinished.
     */
    public void start(Context context, Uri uri, String mime, ViewListener listener, String title) {
        error = "";
        success = false;
        path = null;

        this.contextRef = new WeakReference<>(context);
        this.uri = uri;
        this.mimeType = mime;
        this.listener = listener;
        this.fileName = title;

        backgroundExecutor.execute(this::prepareAndDownload);
    }

    public final void prepareAndDownload() {
        mainExecutor.execute(() -> {
            if (listener != null) {
                listener.onStarted();
            }
        });

        // The context is held weakly; if it was collected, the task reports failure before
        // touching storage.
        Context context = contextRef.get();

        if (context == null) {
            mainExecutor.execute(() -> {
                if (listener != null) {
                    listener.onFinished(null, true, false, error);
                }
            });
            return;
        }

        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!downloadsDir.exists() && !downloadsDir.mkdirs()) {
            mainExecutor.execute(() -> {
                if (listener != null) {
                    listener.onFinished(null, true, false, error);
                }
            });
            return;
        }

        MimeTypeMap mimes = MimeTypeMap.getSingleton();
        String ext;

        // An explicit MIME type wins; otherwise the type reported by the content resolver is
        // tried, then guessExtension, whose leading dot is stripped.
        if (mimeType != null) {
            ext = mimes.getExtensionFromMimeType(mimeType);
        } else {
            ext = mimes.getExtensionFromMimeType(context.getContentResolver().getType(uri));
            if (ext == null) {
                ext = guessExtension(); // fallback по ссылке
                // guessExtension возвращает расширение с точкой
                if (ext != null) {
                    ext = ext.substring(1);
                }
            }
        }

        try {
            File file;

            // The extension is added only when the title has no dot, e.g. "book" with "epub"
            // becomes "book.epub", while "book.v2" is kept as is.
            if (ext != null && fileName.lastIndexOf(".") == -1) {
                file = new File(downloadsDir + "/" + fileName + "." + ext);
            } else {
                file = new File(downloadsDir + "/" + fileName);
            }

            // A title such as "../x" resolves outside Downloads; the throw is caught below and
            // reported as a failure with this message.
            if (!isInsideDir(downloadsDir, file)) {
                throw new IOException("Target file is outside of the downloads directory");
            }

            path = file.getAbsolutePath();

            if (uri.getScheme() != null && (uri.getScheme().equals("http") || uri.getScheme().equals("https"))) {
                if (uri.toString() != null) {
                    downloadUrl(file);
                } else {
                    success = false;
                    path = null;
                }
            } else {
                copyFromUri(context, file);
            }

            // On success the listener gets the absolute path and an empty error; otherwise it gets
            // a null path and whatever error text the copy step left.
            mainExecutor.execute(() -> {
                if (listener != null) {
                    if (!success) {
                        listener.onFinished(null, true, false, error);
                    } else {
                        listener.onFinished(path, true, true, "");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            error = e.getMessage();

            mainExecutor.execute(() -> {
                if (listener != null) {
                    listener.onFinished(null, true, false, error);
                }
            });
        }
    }

    /**
     * Compares canonical paths, which resolve ".", ".." and symbolic links. The separator is
     * appended so that a base of "/a/Download" does not accept "/a/Download2/x"; a base that
     * already ends in a separator, such as the root, is used unchanged.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * Checks the whole URI text in a fixed order and returns the first match, so
     * "a.pdf?next=b.epub" gives ".pdf"; a match can come from any part of the URI, not only its
     * end.
     */
    public final String guessExtension() {
        String url = uri.toString();

        if (url.contains(".pdf")) return ".pdf";
        if (url.contains(".epub")) return ".epub";
        if (url.contains(".oeb")) return ".oeb";
        if (url.contains(".fb2")) return ".fb2";
        if (url.contains(".mobi")) return ".mobi";
        if (url.contains(".prc")) return ".prc";
        if (url.contains(".txt")) return ".txt";
        if (url.contains(".rtf")) return ".rtf";
        if (url.contains(".cbr")) return ".cbr";
        if (url.contains(".cbz")) return ".cbz";
        if (url.contains(".doc")) return ".doc";
        if (url.contains(".djvu")) return ".djvu";
        if (url.contains(".xml")) return ".xml";

        return null;
    }
}
