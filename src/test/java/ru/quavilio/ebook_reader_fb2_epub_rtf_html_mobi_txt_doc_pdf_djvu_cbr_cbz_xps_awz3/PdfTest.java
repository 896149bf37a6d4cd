/*
 * Drives the PDF path of MainActivity using a file whose only content is "%PDF". It checks three
 * things: what the Java side tells the WebView to load, what the WebViewClient serves when a
 * request is intercepted, and what the registered JSInterface bridge reports back. The shadow
 * WebView records only the last loaded URL. That one URL carries the viewer address with its #page
 * fragment, the injected CSS script, and the JavaScript clicks from the toolbar, so each test
 * reads it right after acting. Page numbers go in through PageBridge.onPageUpdated, are kept in
 * LAST_OPEN_PAGE, and come out again as the fragment of the next load.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.books.PageBridge;
import app.storage.PreferenceStore;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.activity.MainActivity;

/** Under Robolectric no JavaScript runs: these check what the Java side hands the pdf.js page and hears from it. */
@RunWith(RobolectricTestRunner.class)
public class PdfTest {

    File storage;

    @Before
    public void setUp() throws Exception {
        storage = Host.storage();
        // The space and "#" in the name make the URL escaping visible in the loaded address.
        Host.file(storage, "a #1.pdf", "%PDF");
    }

    MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        // The file is opened through the library, so every test starts with the viewer already
        // loaded.
        Host.open(activity, "a #1.pdf");
        return activity;
    }

    static String loaded(MainActivity activity) {
        // Robolectric keeps only the newest URL. This returns whatever was loaded last: either the
        // viewer page or a javascript: snippet.
        return shadowOf((WebView) activity.pdfViewer.webView).getLastLoadedUrl();
    }

    @Test
    public void opensThePdfAtTheLastPageReadThatPageUpdatesKeep() throws Exception {
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.pdfLayout.getVisibility());
        assertEquals(View.GONE, activity.libraryLayout.getVisibility());
        String url = loaded(activity);
        assertTrue(url, url.startsWith("https://appassets.androidplatform.net/assets/web/viewer.html?file=https%3A%2F%2Fappassets.androidplatform.net%2Fbook%2F"));
        // The book path is escaped once in the book URL and again as the file parameter. So the
        // space reads %2520 and "#" reads %2523, and the first open starts at page 1.
        assertTrue(url, url.endsWith("%2Fa%2520%25231.pdf#page=1"));

        PageBridge bridge = (PageBridge) shadowOf((WebView) activity.pdfViewer.webView).getJavascriptInterface("JSInterface");
        // The bridge is called the way the page script would call it, and page 3 goes straight
        // into the preference.
        bridge.onPageUpdated(3);
        assertEquals(3, PreferenceStore.getInstance().getInt("LAST_OPEN_PAGE", 0));

        activity.onBackPressed();
        assertEquals(View.GONE, activity.pdfLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.libraryLayout.getVisibility());
        Host.open(activity, "a #1.pdf");
        // Reopening reads LAST_OPEN_PAGE back, so the new load ends in #page=3.
        assertTrue(loaded(activity).endsWith("#page=3"));
    }

    @Test
    public void theViewerAndTheBookComeFromTheAppsOriginWithNoFileAccess() throws Exception {
        MainActivity activity = start();
        WebView webView = activity.pdfViewer.webView;
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Uri decodes the parameter once, which yields the book URL itself. The client answers
        // that URL with the file's own bytes, and answers the viewer URL with HTML that pulls in
        // page_bridge.js.
        String book = Uri.parse(loaded(activity)).getQueryParameter("file");
        assertEquals("%PDF", new String(client.shouldInterceptRequest(webView, book).getData().readAllBytes()));
        assertTrue(new String(client.shouldInterceptRequest(webView, loaded(activity)).getData().readAllBytes()).contains("page_bridge.js"));
    }

    @Test
    public void theViewerCssIsInjectedWithTheInvertRuleInNightModeOnly() throws Exception {
        MainActivity activity = start();
        String rule = ".canvasWrapper > canvas {filter: grayscale(100%); filter: invert(100%);}";
        // With night mode off, the CSS built on page finish has no invert rule. Turning the
        // preference on changes the next build, with no reload needed.
        assertFalse(injectedCss(activity).contains(rule));

        PreferenceStore.getInstance().putBoolean("NIGHT_MODE", true);
        String css = injectedCss(activity);
        assertTrue(css.contains("#viewerContainer") && css.endsWith(rule));
    }

    static String injectedCss(MainActivity activity) {
        WebView webView = activity.pdfViewer.webView;
        shadowOf(webView).getWebViewClient().onPageFinished(webView, loaded(activity));
        String js = loaded(activity);
        // onPageFinished makes the client load a javascript: URL with the CSS in Base64. The +6
        // skips the six characters of atob(' and the cut ends at the next ') after that point.
        int start = js.indexOf("atob('") + 6;
        String encoded = js.substring(start, js.indexOf("')", start));
        return new String(Base64.decode(encoded, Base64.DEFAULT));
    }

    @Test
    public void tapsToggleTheControlsWhoseButtonsClickTheViewersNextAndPrevious() throws Exception {
        MainActivity activity = start();
        // The controls start hidden. A touch that does not move counts as a tap and shows them.
        assertEquals(View.GONE, activity.pdfControls.getVisibility());
        touch(activity, 100, 100);
        assertEquals(View.VISIBLE, activity.pdfControls.getVisibility());

        activity.findViewById(R.id.btn_pdf_next).performClick();
        // Each button loads a javascript: URL that clicks the viewer's own next or previous
        // element by id.
        assertEquals("javascript:(function(){document.getElementById('next').click();})()", loaded(activity));
        activity.findViewById(R.id.btn_pdf_previous).performClick();
        assertEquals("javascript:(function(){document.getElementById('previous').click();})()", loaded(activity));

        // A drag from y 100 to 300 is a scroll and leaves the controls as they were. Another tap
        // hides them again.
        touch(activity, 100, 300);
        assertEquals(View.VISIBLE, activity.pdfControls.getVisibility());
        touch(activity, 100, 100);
        assertEquals(View.GONE, activity.pdfControls.getVisibility());
    }

    /** A touch on the page from one height to another: a tap where they are the same, else a scroll. */
    static void touch(MainActivity activity, float fromY, float toY) {
        // All three events keep x at 100 and are 20 ms apart. Only the height of the down event
        // against the others separates a tap from a scroll.
        View webView = activity.pdfViewer.webView;
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100, toY, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 100, toY, 0));
    }
}
