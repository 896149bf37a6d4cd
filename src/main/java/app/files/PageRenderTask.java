/*
 * Renders one page of a DjVu document into a bitmap off the main thread and hands it to a
 * CustomPhotoView, optionally marking words that contain a search query. start records the page,
 * query and views, then runs prepareRender on the background executor. prepareRender reads the
 * page size, fitSize stores the bitmap size in targetWidth and targetHeight, and renderWithRetry
 * calls renderBitmap, shrinking those targets after an OutOfMemoryError. Every view update and
 * error toast is posted through the main-thread executor. The document and the views are held
 * through weak references, so each step fetches them again and ends early once they are gone or
 * the document is closed.
 */
package app.files;

import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.github.axet.djvulibre.DjvuLibre;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import threading.BackgroundExecutor;
import threading.MainThreadExecutor;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.activity.MainActivity;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.CustomPhotoView;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.DjvuSearchPage;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.ExtendedDjvuLibre;

public class PageRenderTask {
    public final BackgroundExecutor backgroundExecutor;
    public final MainThreadExecutor mainExecutor;
    /**
     * Held weakly so this task does not keep the document alive. Every use calls get() again and
     * checks isClosed(), because the referent can vanish between two calls.
     */
    public final WeakReference<ExtendedDjvuLibre> libreRef;
    public final ColorMatrixColorFilter colorFilter;
    public String searchQuery = null;
    public int pageIndex;
    public WeakReference<ProgressBar> progressBarRef;
    public WeakReference<CustomPhotoView> photoViewRef;

    /**
     * Bitmap size chosen by fitSize and reduced by renderWithRetry; renderBitmap draws the page at
     * these values.
     */
    public int targetWidth, targetHeight;

    public PageRenderTask(
            BackgroundExecutor backgroundExecutor,
            MainThreadExecutor mainExecutor,
            ColorMatrixColorFilter colorFilter,
            ExtendedDjvuLibre libre) {
        this.backgroundExecutor = backgroundExecutor;
        this.mainExecutor = mainExecutor;
        this.colorFilter = colorFilter;
        this.libreRef = new WeakReference<>(libre);
    }

    /**
     * Stores the request in fields before queueing the background run, because prepareRender and
     * the runnables it posts read those fields rather than parameters. A later call on the same
     * instance replaces them.
     */
    public void start(int pageIndex, ProgressBar progressBar, String searchQuery,
                      CustomPhotoView photoView) {
        this.searchQuery = searchQuery;
        this.pageIndex = pageIndex;
        this.progressBarRef = new WeakReference<>(progressBar);
        this.photoViewRef = new WeakReference<>(photoView);
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                prepareRender();
            }
        });
    }

    /**
     * Runs on the background executor. Both failure paths below, no page info and a non-positive
     * size, end the same way: a short error toast and the progress bar hidden, with nothing
     * rendered.
     */
    public final void prepareRender() {
        DjvuLibre.Page info = (libreRef.get() != null && !libreRef.get().isClosed())
                ? libreRef.get().getPageInfo(pageIndex)
                : null;
        if (info == null) {
            mainExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ProgressBar progressBar = progressBarRef.get();
                    if (progressBar != null) {
                        Toast.makeText(progressBar.getContext(), R.string.error_render_page,
                                Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
            return;
        }

        int originalWidth = info.width;
        int originalHeight = info.height;

        if (originalWidth <= 0 || originalHeight <= 0) {
            mainExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ProgressBar progressBar = progressBarRef.get();
                    if (progressBar != null) {
                        Toast.makeText(progressBar.getContext(), R.string.error_render_page,
                                Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
            return;
        }

        // fitSize must run first, since renderWithRetry and renderBitmap only read targetWidth and
        // targetHeight.
        fitSize(originalWidth, originalHeight);
        renderWithRetry();
    }

    /**
     * On OutOfMemoryError both targets lose 10%, truncated, and the render is tried again: for
     * example 2160x3240 becomes 1944x2916, then 1750x2625. An IllegalArgumentException, which
     * Bitmap.createBitmap throws for a non-positive size, ends the attempt with no toast and
     * leaves the progress bar as it is.
     */
    public final void renderWithRetry() {
        if (libreRef.get() == null) return;
        try {
            renderBitmap(targetWidth, targetHeight, Bitmap.Config.RGB_565);
        } catch (OutOfMemoryError e) {
            targetWidth -= (int) (targetWidth * 0.1f);
            targetHeight -= (int) (targetHeight * 0.1f);
            renderWithRetry();
        } catch (IllegalArgumentException ignored) {}
    }

    /**
     * Sets targetWidth and targetHeight from the page size. When no screen size is recorded
     * (either dimension zero), the page's own size is used unchanged.
     */
    public void fitSize(int originalWidth, int originalHeight) {
        int screenWidth = MainActivity.screenWidth;
        int screenHeight = MainActivity.screenHeight;
        if (screenWidth == 0 || screenHeight == 0) {
            targetWidth = originalWidth;
            targetHeight = originalHeight;
            return;
        }

        // Render at twice the screen width, keeping the page's aspect ratio
        targetWidth = screenWidth * 2;
        // Example: a screen width of 1080 and a 2000x3000 page give targetWidth 2160 and
        // targetHeight 3000 * 1.08 = 3240. The cast drops any fraction.
        targetHeight = (int) (originalHeight * ((double) targetWidth / originalWidth));
    }

    /**
     * Allocates the bitmap first, so an OutOfMemoryError or IllegalArgumentException from
     * createBitmap reaches renderWithRetry before any native rendering starts. Page info is
     * fetched again because the document may have closed since prepareRender.
     */
    public final void renderBitmap(int bmWidth, int bmHeight, Bitmap.Config config) throws OutOfMemoryError, IllegalArgumentException {
        if (libreRef.get() == null) return;
        final Bitmap bitmap = Bitmap.createBitmap(bmWidth, bmHeight, config);
        DjvuLibre.Page info = (libreRef.get() != null && !libreRef.get().isClosed())
                ? libreRef.get().getPageInfo(pageIndex)
                : null;
        if (info != null) {
            if (libreRef.get() != null && !libreRef.get().isClosed()) {
                try {
                    // Draws the whole page, scaled into a targetWidth x targetHeight region at the
                    // origin. A RuntimeException from this call becomes an error toast and skips
                    // both the display and the search step.
                    libreRef.get().renderPage(bitmap, pageIndex,0 , 0, targetWidth, targetHeight, 0, 0, targetWidth, targetHeight);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    mainExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            ProgressBar progressBar = progressBarRef.get();
                            if (progressBar != null) {
                                Toast.makeText(progressBar.getContext(), R.string.error_render_page,
                                        Toast.LENGTH_SHORT).show();
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
                    return;
                }
            }
            // Posted before the search step, so the page appears without waiting for the text
            // scan.
            mainExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (bitmap != null) {
                        ProgressBar progressBar = progressBarRef.get();
                        CustomPhotoView photoView = photoViewRef.get();
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        if (photoView != null) {
                            photoView.setImageBitmap(bitmap);
                            photoView.setVisibility(View.VISIBLE);

                            if (colorFilter != null) {
                                photoView.setColorFilter(colorFilter);
                            }
                        }
                    }
                }
            });

            // Search marks are collected only when a query was given; a null query skips the text
            // step entirely.
            if (searchQuery != null) {
                List<String> matchedWords = new ArrayList<>();
                List<Rect> matchingRects = new ArrayList<>();
                if (libreRef.get() != null && !libreRef.get().isClosed()) {
                    DjvuLibre.Text text = libreRef.get().getText(pageIndex, 6);
                    if (text != null && text.bounds.length != 0) {
                        for (int j = 0; j < text.text.length; j++) {
                            // A case-insensitive substring test on each text entry. text.text and
                            // text.bounds are read at the same index, so each matched word stays
                            // paired with its rectangle.
                            if (text.text[j].toLowerCase().contains(searchQuery.toLowerCase())) {
                                matchedWords.add(text.text[j]);
                                matchingRects.add(text.bounds[j]);
                            }
                        }
                    }
                }

                if (matchingRects.size() > 0) {
                    if (libreRef.get() != null && !libreRef.get().isClosed()) {
                        // Carries the page's original width and height along with the rectangles,
                        // not the rendered target size.
                        final DjvuSearchPage matchingPage =
                                new DjvuSearchPage(info.width, info.height, pageIndex,
                                        matchedWords, matchingRects);
                        mainExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                CustomPhotoView photoView = photoViewRef.get();
                                if (photoView != null) {
                                    photoView.setSearchPage(matchingPage);
                                }
                            }
                        });
                    }
                }
            }
        } else {
            // Reached when page info can no longer be read at render time.
            mainExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ProgressBar progressBar = progressBarRef.get();
                    if (progressBar != null) {
                        Toast.makeText(progressBar.getContext(), R.string.error_render_page,
                                Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        }
    }


}
