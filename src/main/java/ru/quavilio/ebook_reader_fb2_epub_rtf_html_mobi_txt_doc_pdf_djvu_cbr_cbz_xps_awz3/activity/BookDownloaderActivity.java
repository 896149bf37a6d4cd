/*
 * Downloads the book named by the launching intent's URI into an "eReader Downloads" folder under
 * the app's files directory, shows its progress, then opens it in MainActivity. Storage permission
 * comes first; whether granted directly, after the runtime request (code 105) or after the
 * all-files access screen (code 106), control ends in startDownload. A BookDownloadThread does the
 * transfer and reports through a ResultListener that moves each call to the UI thread. The
 * listener is detached on pause and reattached on resume; an outcome that arrives while detached
 * is parked as pending and delivered on resume. onDestroy cancels the transfer by clearing the
 * thread's running flag.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;

public class BookDownloaderActivity extends base.BaseActivity {

    /**
     * Its methods are called from the download thread, so each one posts its work to the UI
     * thread.
     */
    public final ResultListener downloadListener = new ResultListener() {
        @Override
        public void onResult(String path) {
            runOnUiThread(new ResultRunnable(path));
        }

        @Override
        public void onMessage(int messageRes) {
            runOnUiThread(new MessageRunnable(messageRes));
        }

        @Override
        public void onProgress(int percent) {
            runOnUiThread(new ProgressRunnable(percent));
        }
    };

    public BookDownloadThread downloadThread;
    public TextView progressText;
    public ProgressBar progressBar;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 106) {
            // Below API 30 the result for this code is not acted on at all.
            if (Build.VERSION.SDK_INT >= 30) {
                if (Environment.isExternalStorageManager()) {
                    startDownload();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.widget_permission_error, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_downloader);
        progressBar = findViewById(R.id.progressBookDownloader);
        progressText = findViewById(R.id.tvBookDownloaderProgress);
        if (utils.PermissionUtils.hasStoragePermission(this)) {
            startDownload();
        } else utils.PermissionUtils.requestStoragePermission(this, 105, 106);
    }

    @Override
    public void onDestroy() {
        if (downloadThread != null) {
            // Clearing running makes the read loop stop and delete its partial file, and with no
            // listener nothing reaches the destroyed activity.
            downloadThread.listener = null;
            downloadThread.running = false;
            downloadThread = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (downloadThread != null) {
            // With no listener, progress updates are dropped and the final outcome is stored as
            // pending until onResume.
            downloadThread.listener = null;
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 105) {
            // An empty result array, as from a cancelled request, is handled as a denial.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), R.string.widget_permission_error, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                startDownload();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (downloadThread != null) {
            downloadThread.listener = downloadListener;
            // Replays an outcome that finished while the activity was paused; a null resultPath
            // makes ResultRunnable only finish.
            if (downloadThread.pending) {
                downloadListener.onResult(downloadThread.resultPath);
                downloadThread.pending = false;
            }
        }
    }

    public void startDownload() {
        Intent intent = getIntent();
        Uri uri = intent.getData();
        // Clearing the data means a second call on the same intent finds no URI and finishes
        // instead of starting another download.
        intent.setData(null);
        if (uri == null) {
            finish();
            return;
        }
        downloadThread = new BookDownloadThread(uri, getFilesDir().getAbsolutePath());
        downloadThread.listener = downloadListener;
        if (downloadThread.pending) {
            downloadListener.onResult(downloadThread.resultPath);
            downloadThread.pending = false;
        }
        downloadThread.start();
    }

    /** Opens the downloaded book in the library screen, then closes; with no book it only closes. */
    public final class ResultRunnable implements Runnable {
        public final String path;

        public ResultRunnable(String path) {
            this.path = path;
        }

        @Override
        public void run() {
            if (path != null) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)), BookDownloaderActivity.this, MainActivity.class));
            }
            finish();
        }
    }

    public final class MessageRunnable implements Runnable {
        public final int messageRes;

        public MessageRunnable(int messageRes) {
            this.messageRes = messageRes;
        }

        @Override
        public void run() {
            Toast.makeText(getApplicationContext(), messageRes, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the percent on both the bar and the label, so 42 becomes "42%".
     */
    public final class ProgressRunnable implements Runnable {
        public final int percent;

        public ProgressRunnable(int percent) {
            this.percent = percent;
        }

        @Override
        public void run() {
            progressBar.setProgress(percent);
            progressText.setText(percent + "%");
        }
    }

    /**
     * The download thread calls onResult with the saved file's path, or null on failure; onMessage
     * passes a string resource id to show.
     */
    public interface ResultListener {
        void onResult(String result);

        void onMessage(int messageRes);

        void onProgress(int percent);
    }

    public static final class BookDownloadThread extends Thread {

        public final Uri uri;
        public final String filesDir;
        /**
         * Set true when run starts; onDestroy clears it to ask the read loop to stop.
         */
        public boolean running;
        /**
         * True only when the stream ended while running was still set, so the file is whole.
         */
        public boolean completed;
        /**
         * Filled in before the transfer starts and cleared again in the finally block if the
         * transfer did not complete.
         */
        public String resultPath;
        /**
         * Set when an outcome was ready but no listener was attached; onResume then delivers
         * resultPath and resets it.
         */
        public boolean pending;
        public ResultListener listener;

        public BookDownloadThread(final Uri uri, final String filesDir) {
            this.pending = false;
            this.uri = uri;
            this.completed = false;
            this.running = false;
            this.resultPath = null;
            this.filesDir = filesDir;
        }

        @Override
        public void run() {
            this.running = true;
            FileOutputStream fos = null;
            BufferedInputStream input = null;
            final String url = this.uri.toString();
            // The file name is the last path segment, so a path /books/a.epub gives "a.epub"; a
            // URI with no path gives null and an immediate null result.
            final List<String> segs = this.uri.getPathSegments();
            String filename = null;
            if (segs != null && !segs.isEmpty()) {
                filename = segs.get(segs.size() - 1);
            }
            if (filename == null) {
                if (this.listener != null) {
                    this.listener.onResult(null);
                } else {
                    this.pending = true;
                }
                return;
            }
            final File downloads = new File(this.filesDir, "eReader Downloads");
            if (!downloads.exists() && !downloads.mkdirs()) {
                if (this.listener != null) {
                    this.listener.onResult(null);
                    this.listener.onMessage(R.string.cannot_create_directory);
                } else {
                    this.pending = true;
                }
                return;
            }
            final File outputFile = new File(downloads, filename);
            // Rejects names that resolve outside the folder; the segment ".." resolves to the
            // files directory itself and fails here.
            if (!isInside(downloads, outputFile)) {
                if (this.listener != null) {
                    this.listener.onResult(null);
                    this.listener.onMessage(R.string.cannot_create_file);
                } else {
                    this.pending = true;
                }
                return;
            }
            this.resultPath = outputFile.getAbsolutePath();
            // An existing file of that name is reused without downloading; an existing directory
            // of that name counts as a failure.
            if (outputFile.exists()) {
                if (outputFile.isFile()) {
                    if (this.listener != null) {
                        this.listener.onResult(this.resultPath);
                    } else {
                        this.pending = true;
                    }
                    return;
                }
                if (this.listener != null) {
                    this.listener.onResult(null);
                    this.listener.onMessage(R.string.cannot_create_file);
                } else {
                    this.pending = true;
                }
                return;
            }
            final long downloadStartTime = System.currentTimeMillis();
            long progressReportTime = 0;

            try {
                final URL u = new URL(url);
                final HttpURLConnection connection = (HttpURLConnection) u.openConnection();
                connection.connect();
                // The length is -1 when the server does not send one, and then no progress is
                // reported.
                final int downloadLength = connection.getContentLength();
                input = new BufferedInputStream(connection.getInputStream(), 8192);
                fos = new FileOutputStream(outputFile);
                final byte[] data = new byte[8192];
                long total = 0;
                // The first progress update comes no sooner than a second after connecting, and
                // later ones at most once a second.
                progressReportTime = System.currentTimeMillis() + 1000;
                while (true) {
                    final int count;
                    // Cancellation is checked after every read, so a stop takes effect within one
                    // buffer of at most 8192 bytes.
                    if ((count = input.read(data)) == -1 || !this.running) {
                        // a cancelled download leaves no partial file behind
                        if (this.running) {
                            this.completed = true;
                        } else {
                            outputFile.delete();
                        }
                        break;
                    }
                    total += count;
                    if (downloadLength > 0) {
                        final long now = System.currentTimeMillis();
                        if (now > progressReportTime) {
                            // Read once: the UI thread may clear the field between a check and a call.
                            final ResultListener listener = this.listener;
                            if (listener != null) {
                                // The product is computed as a long before dividing, so large
                                // files do not overflow; 512000 of 1024000 bytes gives 50.
                                listener.onProgress((int) (total * 100 / downloadLength));
                            }
                            progressReportTime = now + 1000;
                        }
                    }
                    fos.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any failure during connect, read or write removes the partial file; completed
                // stays false, so no path is reported.
                outputFile.delete();
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        // The output is flushed and closed before the input; an IOException here
                        // is only printed and does not change the result.
                        fos.flush();
                        fos.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Runs on every path through the transfer. A failed or cancelled transfer deleted
                // its file, so it reports no path. With no listener attached, the outcome is parked
                // as pending until onResume picks it up.
                if (!this.completed) {
                    this.resultPath = null;
                }
                final ResultListener listener = this.listener;
                if (listener != null) {
                    listener.onResult(this.resultPath);
                } else {
                    this.pending = true;
                }
            }
        }

        /**
         * Appending the separator keeps a sibling such as "eReader Downloads2" from passing the
         * prefix test; a path that cannot be resolved counts as outside.
         */
        private static boolean isInside(final File base, final File file) {
            try {
                final String basePath = base.getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith(basePath);
            } catch (IOException e) {
                return false;
            }
        }

    }

}
