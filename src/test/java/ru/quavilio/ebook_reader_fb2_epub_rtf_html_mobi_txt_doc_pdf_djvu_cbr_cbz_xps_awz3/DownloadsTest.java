/*
 * Robolectric tests of how books reach the app from outside. MainActivity may receive a file, a
 * widget tap or a content link by intent, or fetch a web link itself; BookDownloaderActivity is
 * tested separately. For each test, setUp starts a small HTTP server on a free local port and
 * tearDown stops it, and link() builds URLs against whatever port the server got. The server
 * answers paths under /books/ with a body naming the path, so a saved file shows which request
 * filled it. It also counts requests, so a test can prove that no request was made.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import androidx.core.content.FileProvider;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.activity.BookDownloaderActivity;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.activity.MainActivity;

/** Books other apps hand over, and books downloaded from a link, from a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    File storage;
    HttpServer server;
    /**
     * Incremented on the server's handler thread for every request, whatever its path.
     */
    int requests;

    @Before
    public void setUp() throws Exception {
        storage = Host.storage();
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            byte[] body = ("book at " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            boolean found = exchange.getRequestURI().getPath().startsWith("/books/");
            // A length of -1 sends the 404 with no body, so the empty write after it adds nothing.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(found ? body : new byte[0]);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    String link(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    MainActivity open(Intent intent) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Host.settle();
        return activity;
    }

    @Test
    public void aHandedOverFileOrWidgetTapOpensTheBook() throws Exception {
        File book = Host.file(storage, "a.fb2", "x");
        File other = Host.file(storage, "b.fb2", "y");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(book))).setup();
        Host.settle();
        // A file URI selects the file at its own path.
        assertEquals(book.getAbsolutePath(), controller.get().adapter.selectedPath);

        // newIntent delivers the widget action to the running activity. The action name is the
        // package name followed by .OPEN_WIDGET.
        controller.newIntent(new Intent(controller.get().getPackageName() + ".OPEN_WIDGET", Uri.fromFile(other)));
        Host.settle();
        assertEquals(other.getAbsolutePath(), controller.get().adapter.selectedPath);
        assertEquals(2, LibraryTest.shown(controller.get()).size());
    }

    @Test
    public void aContentLinkIsCopiedIntoDownloadsAndOpened() throws Exception {
        File shared = Host.file(new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared"), "c.fb2", "content book");
        Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "ru.example.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.provider", shared);
        // The content URI points into the cache folder. The reader copies its bytes into Downloads
        // under the same file name and selects the copy.
        MainActivity activity = open(new Intent(Intent.ACTION_VIEW, uri));

        File copy = new File(downloads(), "c.fb2");
        assertEquals("content book", Files.readString(copy.toPath()));
        assertEquals(copy.getAbsolutePath(), activity.adapter.selectedPath);
        assertTrue(LibraryTest.shown(activity).contains("c.fb2"));
    }

    @Test
    public void aWebLinkIsDownloadedIntoDownloadsAndAMissingOneReported() throws Exception {
        MainActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse(link("/books/d.epub"))));
        File copy = new File(downloads(), "d.epub");
        assertEquals("book at /books/d.epub", Files.readString(copy.toPath()));
        assertEquals(copy.getAbsolutePath(), activity.adapter.selectedPath);

        // A 404 shows a toast and leaves the previous book selected.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link("/gone/e.epub"))));
        Host.settle();
        assertEquals("The book could not be opened", ShadowToast.getTextOfLatestToast());
        assertEquals(copy.getAbsolutePath(), activity.adapter.selectedPath);
    }

    /** Starts the downloader on a link and waits for its transfer; returns the activity. */
    BookDownloaderActivity download(String link) throws Exception {
        BookDownloaderActivity activity = Robolectric.buildActivity(BookDownloaderActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // downloadThread is null when no transfer was started. Otherwise the wait is capped at 10
        // seconds, so a hung transfer fails the assertions instead of stalling the test.
        if (activity.downloadThread != null) {
            activity.downloadThread.join(10000);
        }
        // Runs what the transfer thread posted to the main looper before the test reads the
        // activity's state.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void theDownloaderSavesTheLinkedBookOnceAndOpensIt() throws Exception {
        BookDownloaderActivity activity = download(link("/books/f.fb2"));
        File saved = new File(activity.getFilesDir(), "eReader Downloads/f.fb2");
        assertEquals("book at /books/f.fb2", Files.readString(saved.toPath()));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Uri.fromFile(saved), opened.getData());
        assertTrue(activity.isFinishing());
        MainActivity main = open(opened);
        assertEquals(saved.getAbsolutePath(), main.adapter.selectedPath);

        // The file is overwritten and the request count taken, to show that a second download of
        // the same link reuses the saved file: its content stays "kept" and the server gets no
        // request.
        Files.writeString(saved.toPath(), "kept");
        int before = requests;
        assertEquals(Uri.fromFile(saved), shadowOf(download(link("/books/f.fb2"))).getNextStartedActivity().getData());
        assertEquals("kept", Files.readString(saved.toPath()));
        assertEquals(before, requests);
    }

    @Test
    public void theDownloaderEndsWithNoBookForAMissingNamelessOrUnreachableLink() throws Exception {
        int closedPort;
        // Binds a free local port and closes it at once, so the third link points at a port this
        // test does not serve.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        // Three failures are checked: a 404, a link whose path has no file name, and a port with
        // no server.
        for (String link : new String[]{link("/gone/g.fb2"), link("/"), "http://127.0.0.1:" + closedPort + "/books/h.fb2"}) {
            BookDownloaderActivity activity = download(link);
            assertTrue(link, activity.isFinishing());
            assertNull(link, shadowOf(activity).getNextStartedActivity());
            File folder = new File(activity.getFilesDir(), "eReader Downloads");
            // The folder may be absent or present but empty; either way, no file may remain in it.
            assertFalse(link, folder.exists() && folder.list().length > 0);
        }
    }
}
