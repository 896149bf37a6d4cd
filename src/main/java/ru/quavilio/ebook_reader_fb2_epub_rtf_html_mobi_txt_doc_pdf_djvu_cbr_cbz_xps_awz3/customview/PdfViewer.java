/*
 * Shows a PDF in a WebView. loadDocument points the page at viewer.html under ORIGIN, passing the
 * book URL and the start page, and the WebViewClient answers those requests from the app assets
 * and from the one file kept in document. After every page load, injectCss adds the viewer
 * stylesheet to the page, with an extra canvas rule in night mode. Taps from CustomWebView and
 * page changes reported through PageBridge are passed to the ItemClickListener. The bridge only
 * calls back into this view after setListener, and unbindListener detaches both paths.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import app.books.PageBridge;
import app.books.ItemClickListener;
import app.storage.PreferenceStore;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLConnection;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;

public class PdfViewer extends LinearLayout implements PageBridge.PageListener {
    public CustomWebView webView;
    /**
     * Page script reaches this bridge under the name JSInterface; it calls back into this view
     * only after setListener registers it.
     */
    public final PageBridge jsBridge = new PageBridge();
    /**
     * Stored by loadDocument and read back through getFilePassword; nothing in this class hands it
     * to the page.
     */
    public String filePassword = null;
    public ItemClickListener listener;
    /** The page and the open book are served from this https origin, so script in them reaches no local file. */
    public static final String ORIGIN = "https://appassets.androidplatform.net";
    /**
     * The only file the interceptor will serve under ORIGIN/book; while it is null, book requests
     * fall through to the default handling.
     */
    public Uri document;

    public PdfViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public final void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.pdf_viewer_layout, this);
        webView = v.findViewById(R.id.web_view);
        // Only the listed Moto and LG models render this view in software; every other device
        // keeps the default layer type.
        if (Build.MANUFACTURER.toLowerCase().equals("moto") &&
                (Build.MODEL.toLowerCase().equals("z play") || Build.MODEL.toLowerCase().equals("g plus")
                        || Build.MODEL.toLowerCase().equals("z") || Build.MODEL.toLowerCase().equals("g"))) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else if (Build.MANUFACTURER.toLowerCase().equals("lg") && Build.MODEL.toLowerCase().equals("q6")) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // With every kind of file access turned off, the page can reach the book only through the
        // intercepted https requests below.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(false);
        // Scale 1, together with the wide viewport and overview mode, makes the page open zoomed
        // out to fit its width.
        webView.setInitialScale(1);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }
        });
        webView.addJavascriptInterface(jsBridge, "JSInterface");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs on every finished load, so each newly loaded document or reload gets the
                // stylesheet again.
                injectCss();
                super.onPageFinished(view, url);
            }

            /** Serves the assets under ORIGIN/assets/ and the one book loadDocument opened under ORIGIN/book. */
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                String path = Uri.parse(url).getPath();
                try {
                    if (url.startsWith(ORIGIN + "/assets/")) {
                        // For example, ORIGIN/assets/web/viewer.html has the path
                        // /assets/web/viewer.html, which becomes web/viewer.html; that file is
                        // opened from the APK assets, with its MIME type guessed from the
                        // extension.
                        path = path.substring("/assets/".length());
                        return new WebResourceResponse(URLConnection.guessContentTypeFromName(path), null, getContext().getAssets().open(path));
                    }
                    // The path must equal "/book" plus the stored path exactly: a document at
                    // /storage/a.pdf is served only for ORIGIN/book/storage/a.pdf, and any other
                    // path returns null.
                    if (url.startsWith(ORIGIN + "/book/") && document != null && path.equals("/book" + document.getPath())) {
                        return new WebResourceResponse("application/pdf", null, new FileInputStream(document.getPath()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
        webView.setTouchListener(new CustomWebView.OnTapListener() {
            @Override
            public void onClick() {
                if (listener != null) {
                    listener.onClick();
                }
            }
        });
    }

    public final void injectCss() {
        try {
            InputStream inputStream = getContext().getAssets().open("web/viewer.css");
            // The whole stylesheet is read into a single buffer whose size comes from available().
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            //noinspection ResultOfMethodCallIgnored
            inputStream.read(buffer);
            inputStream.close();
            String css = new String(buffer, 0, buffer.length);
            // In night mode, a rule that filters the rendered page canvases is appended after the
            // stylesheet.
            if (PreferenceStore.getInstance().getBoolean("NIGHT_MODE", false)) {
                css = css + "#viewerContainer > #viewer > .page > .canvasWrapper > canvas {filter: grayscale(100%); filter: invert(100%);}";
            }
            byte[] encoded = css.getBytes();
            // Base64 with NO_WRAP keeps the CSS on one line, so quotes or newlines in it cannot
            // break the script's string literal; window.atob decodes it inside the page.
            String encodedCSS = Base64.encodeToString(encoded, Base64.NO_WRAP);
            String js = "javascript:(function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var style = document.createElement('style');" +
                    "style.type = 'text/css';" +
                    "style.innerHTML = window.atob('" + encodedCSS + "');" +
                    "parent.appendChild(style)" +
                    "})()";
            // Loading a javascript: URL runs the script in the current page instead of navigating
            // away from it.
            webView.loadUrl(js);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getFilePassword() {
        return filePassword;
    }

    public void clearFilePassword(){
        filePassword = null;
    }

    public void goToNextPage(){
        // This depends on viewer.html having elements with the ids next and previous; clicking
        // them lets the viewer's own handler turn the page.
        String js = "javascript:(function(){document.getElementById('next').click();})()";
        webView.loadUrl(js);
    }
    public void goToPreviousPage(){
        String js = "javascript:(function(){document.getElementById('previous').click();})()";
        webView.loadUrl(js);
    }

    public void loadDocument(Uri uri, int currentPage, String password){
        // document is set before loadUrl, so the interceptor already knows the file when the
        // viewer requests it.
        filePassword = password;
        document = uri;
        // For a path /storage/a b.pdf, the encoded path /storage/a%20b.pdf is appended to
        // ORIGIN/book, the whole URL is encoded again into the file parameter, and #page=3 names
        // the starting page.
        String params = "?file=" + Uri.encode(ORIGIN + "/book" + uri.getEncodedPath()) + "#page=" + currentPage;
        webView.loadUrl(ORIGIN + "/assets/web/viewer.html" + params);
    }

    public void setListener(ItemClickListener listener) {
        // Until this runs, onPageChanged is never called from the page.
        jsBridge.setPageListener(this);
        this.listener = listener;
    }

    public void onPageSelected(int page) {
    }

    @Override
    public void onPageChanged(int page) {
        // The listener may already have been cleared by unbindListener.
        if (listener != null) {
            listener.onPageChanged(page);
        }
    }

    public void unbindListener() {
        jsBridge.setPageListener(null);
        listener = null;
    }

    public void onCleared(){

    }
}
