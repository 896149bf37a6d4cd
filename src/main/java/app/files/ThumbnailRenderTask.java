/*
 * Renders a small, downsampled image of one DjVu page off the main thread and shows it in an
 * ImageView. start records the page, the bounding size and the views, then runs loadThumbnail on
 * the background executor. loadThumbnail reads the page size into pageWidth and pageHeight,
 * computeSampleSize shrinks them in place, and the page is drawn into a bitmap of that size. The
 * bitmap is kept in a field and posted, with the progress bar hidden, through the main-thread
 * executor. Every failure hides the progress bar, and an error toast is added when page info or
 * rendering fails.
 */
package app.files;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.github.axet.djvulibre.DjvuLibre;

import java.lang.ref.WeakReference;

import threading.BackgroundExecutor;
import threading.MainThreadExecutor;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.ExtendedDjvuLibre;

public class ThumbnailRenderTask {
    public final BackgroundExecutor backgroundExecutor;
    public final MainThreadExecutor mainExecutor;
    public WeakReference<ExtendedDjvuLibre> libreRef;
    /**
     * Chooses the divisor in computeSampleSize: 10 for tablets, 7 otherwise.
     */
    public final boolean isTablet;
    /**
     * pageWidth and pageHeight first hold the page's own size, then computeSampleSize overwrites
     * them with the thumbnail size.
     */
    public int pageIndex, pageWidth, pageHeight;
    /**
     * Written on the background thread and read by the runnable posted to the main thread.
     */
    public Bitmap bitmap = null;
    public WeakReference<ProgressBar> progressBarRef;
    public WeakReference<ImageView> imageViewRef;
    public int maxWidth;
    public int maxHeight;

    public ThumbnailRenderTask(
            BackgroundExecutor backgroundExecutor,
            MainThreadExecutor mainExecutor,
            boolean isTablet,
            ExtendedDjvuLibre libre) {
        this.backgroundExecutor = backgroundExecutor;
        this.mainExecutor = mainExecutor;
        this.isTablet = isTablet;
        this.libreRef = new WeakReference<>(libre);
    }

    /**
     * Assigns every input to fields before queueing loadThumbnail, which reads them instead of
     * taking parameters.
     */
    public void start(int pageIndex, int maxWidth, int maxHeight,
                      ProgressBar progressBar, ImageView imageView) {
        this.pageIndex = pageIndex;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.progressBarRef = new WeakReference<>(progressBar);
        this.imageViewRef = new WeakReference<>(imageView);
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                loadThumbnail();
            }
        });
    }

    // Halves the page size until it fits a tenth (tablet) or a seventh of the given bounds
    public final void computeSampleSize() {
        // Example on a phone with bounds of 1400x2100: the limits are 200 wide and 300 high. A
        // 2000x3000 page has halves of 1000x1500, and sampleSize goes 1, 2, 4, 8 until 1500 / 8 =
        // 187 drops below 300, giving a 250x375 thumbnail.
        int scaledHeight = isTablet ? this.maxHeight / 10 : this.maxHeight / 7;
        int scaledWidth = isTablet ? this.maxWidth / 10 : this.maxWidth / 7;
        int sampleSize = 1;
        // A page already within both limits keeps sampleSize 1 and its full size. Because the loop
        // compares halves, the result ends at or just above the limits rather than below them, as
        // in 250x375 against 200x300.
        if (this.pageHeight > scaledHeight || this.pageWidth > scaledWidth) {
            int halfHeight = this.pageHeight / 2;
            int halfWidth = this.pageWidth / 2;
            while (halfHeight / sampleSize >= scaledHeight && halfWidth / sampleSize >= scaledWidth) {
                sampleSize = sampleSize * 2;
            }
        }
        this.pageHeight = this.pageHeight / sampleSize;
        this.pageWidth = this.pageWidth / sampleSize;
    }

    /**
     * Runs on the background executor. A released document only hides the progress bar, with no
     * toast. Missing page info or a non-positive size also shows the error toast.
     */
    public final void loadThumbnail() {
        if (libreRef.get() == null) {
            mainExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ProgressBar progressBar = progressBarRef.get();
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
            return;
        }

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

        this.pageWidth = info.width;
        this.pageHeight = info.height;

        if (this.pageWidth <= 0 || this.pageHeight <= 0) {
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

        // Must run before createBitmap, since it replaces pageWidth and pageHeight with the
        // thumbnail size used for both allocation and rendering.
        computeSampleSize();
        try {
            this.bitmap = Bitmap.createBitmap(
                    this.pageWidth, this.pageHeight, Bitmap.Config.RGB_565);
            if (libreRef.get() != null && !libreRef.get().isClosed()) {
                try {
                    // Draws the whole page, scaled into the full bitmap. A RuntimeException here
                    // shows the toast and returns before the display step.
                    libreRef.get().renderPage(bitmap, pageIndex,
                            0, 0, pageWidth, pageHeight,
                            0, 0, pageWidth, pageHeight);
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
            } else {
                // A document closed after allocation hides the progress bar without a toast and
                // shows nothing.
                mainExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ProgressBar progressBar = progressBarRef.get();
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
                return;
            }
        } catch (OutOfMemoryError | RuntimeException e) {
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

        // Reached after a successful render or after the outer catch. The null check keeps a
        // failed allocation from being displayed.
        if (bitmap != null) {
            mainExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (bitmap != null) {
                        ProgressBar progressBar = progressBarRef.get();
                        ImageView imageView = imageViewRef.get();
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        if (imageView != null) {
                            imageView.setImageBitmap(bitmap);
                            imageView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }
}
