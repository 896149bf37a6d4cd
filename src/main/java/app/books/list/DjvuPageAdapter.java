/*
 * Shows one RecyclerView row per DjVu page and renders each page in the background with
 * PageRenderTask, using the shared color filter and the current search text. All rows read the
 * same search state, searchText and searchPage. setSearchText and updateSearchPage push changes to
 * that state through payload notifications, so rows redo only the affected work. A full bind
 * resets the row, shows the progress bar and starts a render. The "UPDATE_SEARCH_TEXT" payload
 * clears the overlay and renders again, while "UPDATE_SEARCH_POS" only moves the selection
 * rectangle. Rendering is skipped once the weakly held document is gone or closed.
 */
package app.books.list;

import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.github.chrisbanes.photoview.OnMatrixChangedListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.files.PageRenderTask;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.App;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.CustomPhotoView;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.DjvuSearchPage;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.ExtendedDjvuLibre;

public class DjvuPageAdapter extends RecyclerView.Adapter<DjvuPageAdapter.PageViewHolder> {

    /**
     * Held weakly so the adapter does not keep the document alive; each render first checks get()
     * for null and isClosed().
     */
    public final WeakReference<ExtendedDjvuLibre> libreRef;
    /**
     * Filled once with 0..count-1, so a row's position equals its page number (3 pages give [0, 1,
     * 2]). setSearchText and updateSearchPage rely on this when they pass page numbers to
     * notifyItemChanged.
     */
    public final List<Integer> pageNums;
    public final PageClickListener listener;
    public final ColorMatrixColorFilter colorFilter;
    /**
     * Null until setSearchText is called; every render receives it.
     */
    public String searchText = null;
    /**
     * Current search hit. While it is null, highlightSearchRect leaves every row's selection as it
     * was.
     */
    public DjvuSearchPage searchPage = null;

    public DjvuPageAdapter(ExtendedDjvuLibre djvuLibre, PageClickListener clickListener,
                         ColorMatrixColorFilter colorFilter) {
        this.libreRef = new WeakReference<>(djvuLibre);
        this.listener = clickListener;
        pageNums = new ArrayList<>();
        // The page count is read only here, so the row count stays fixed for the adapter's
        // lifetime.
        for (int i = 0; i < djvuLibre.getPagesCount(); i++) {
            pageNums.add(i);
        }
        this.colorFilter = colorFilter;
    }

    @Override
    public int getItemCount() {
        return pageNums.size();
    }

    /**
     * Stores the text first, because the rebinds read the field. Each row then gets a payload
     * notification, so it clears its overlay and renders again instead of rebuilding its views.
     */
    public void setSearchText(String searchText) {
        this.searchText = searchText;
        for (int page : pageNums) {
            // The page number doubles as the adapter position because pageNums[i] == i.
            notifyItemChanged(page, "UPDATE_SEARCH_TEXT");
        }
    }

    public void updateSearchPage(int pageNum, DjvuSearchPage searchPage) {
        // All rows share one current hit, but highlightSearchRect draws it only on the row whose
        // number matches its page. The previous hit's page is updated too, so it drops its selection.
        if (this.searchPage != null && this.searchPage.getPageNum() != pageNum) {
            notifyItemChanged(this.searchPage.getPageNum(), "UPDATE_SEARCH_POS");
        }
        this.searchPage = searchPage;
        // The row for pageNum rebinds and selects the first rectangle of the new hit, or clears
        // its selection if the hit belongs to another page.
        notifyItemChanged(pageNum, "UPDATE_SEARCH_POS");
    }

    @NonNull
    @Override
    public PageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pager_djvu_item, parent, false);
        return new PageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PageViewHolder holder, int position) {
        // A null payload list sends bindPage down the full path: reset, highlight and render.
        holder.bindPage(pageNums.get(position), libreRef, listener, searchText, searchPage, colorFilter, null);
    }

    @Override
    public void onBindViewHolder(PageViewHolder holder, int position, List<Object> payloads) {
        // RecyclerView passes an empty list when there are no payloads, and bindPage treats that
        // as a full bind too.
        holder.bindPage(pageNums.get(position), libreRef, listener, searchText, searchPage, colorFilter, payloads);
    }

    public interface PageClickListener {
        void onPageClick();
    }

    public static class PageViewHolder extends RecyclerView.ViewHolder {

        public final CustomPhotoView photoView;
        public final ProgressBar progressBar;

        public PageViewHolder(View itemView) {
            super(itemView);

            photoView = itemView.findViewById(R.id.pager_image);
            progressBar = itemView.findViewById(R.id.progress_image);

            // The parent may intercept edge swipes only at scale 1, so a zoomed page pans to its
            // edges instead of handing the gesture to the parent.
            photoView.setOnMatrixChangeListener(new OnMatrixChangedListener() {
                @Override
                public void onMatrixChanged(RectF rectF) {
                    photoView.setAllowParentInterceptOnEdge(photoView.getScale() == 1);
                }
            });
        }

        public void bindPage(int number, WeakReference<ExtendedDjvuLibre> libreRef,
                      PageClickListener clickListener,
                      String searchText, DjvuSearchPage searchPage,
                      ColorMatrixColorFilter colorFilter, List<Object> payloads) {

            // Payloads are handled one by one, so if both kinds were merged into one bind, both
            // actions run.
            if (payloads != null && payloads.size() > 0) {
                for (Object payload : payloads) {
                    if (payload.equals("UPDATE_SEARCH_TEXT")) {
                        // The old search marks are cleared before the new render, so they are not
                        // shown with the new text while the task runs.
                        photoView.clearSearch();
                        if (libreRef.get() != null && !libreRef.get().isClosed()) {
                            PageRenderTask task = new PageRenderTask(App.getBackgroundExecutor(),
                                    App.getMainThreadExecutor(), colorFilter, libreRef.get());
                            task.start(number, this.progressBar, searchText, photoView);
                        }
                    }

                    if (payload.equals("UPDATE_SEARCH_POS")) {
                        highlightSearchRect(number, searchPage);
                    }
                }
            } else {
                // Recycled holders still carry state from another page, so the overlay and
                // selection are reset. The image is hidden behind the progress bar, and both views
                // go to the render task.
                photoView.clearSearch();
                highlightSearchRect(number, searchPage);
                photoView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickListener.onPageClick();
                    }
                });

                // With the document collected or closed, the row stays in its loading state and no
                // render starts.
                if (libreRef.get() != null && !libreRef.get().isClosed()) {
                    PageRenderTask task = new PageRenderTask(App.getBackgroundExecutor(), App.getMainThreadExecutor(),
                            colorFilter, libreRef.get());
                    task.start(number, this.progressBar, searchText, photoView);
                }
            }

        }

        /**
         * Does nothing when searchPage is null. Otherwise it selects the hit's first rectangle
         * only on the matching row and clears the selection elsewhere. With a hit on page 4, row 4
         * gets getRect().get(0) and row 5 gets null.
         */
        public final void highlightSearchRect(int number, DjvuSearchPage searchPage) {
            if (searchPage != null) {
                if (searchPage.getPageNum() == number) {
                    Rect rect = searchPage.getRect().get(0);
                    photoView.setSelection(rect);
                } else {
                    photoView.setSelection(null);
                }
            }
        }

    }
}
