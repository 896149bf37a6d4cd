/*
 * Fills a thumbnail strip for a DjVu document, one row per page. ThumbnailRenderTask renders each
 * row using MainActivity's screen size and the tablet flag. currentPosition marks the highlighted
 * thumbnail. setCurrentPosition rebinds the old and new rows with an "UPDATE_POS" payload, and a
 * bind that carries any payload only refreshes the background without rendering again. Taps report
 * the holder's adapter position to PreviewClickListener.
 */
package app.books.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.files.ThumbnailRenderTask;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.App;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.activity.MainActivity;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.ExtendedDjvuLibre;

public class DjvuPreviewAdapter extends RecyclerView.Adapter<DjvuPreviewAdapter.PreviewViewHolder> {

    /**
     * Held weakly; bindPreview skips rendering when get() is null or the document is closed.
     */
    public final WeakReference<ExtendedDjvuLibre> libreRef;
    public final List<Integer> pageNums;
    /**
     * Starts at 0, so the first thumbnail is highlighted before setCurrentPosition is ever called.
     */
    public int currentPosition = 0;
    public final boolean isTablet;
    public final PreviewClickListener listener;

    public DjvuPreviewAdapter(ExtendedDjvuLibre djvuLibre, boolean isTablet, PreviewClickListener listener) {
        this.libreRef = new WeakReference<>(djvuLibre);
        this.isTablet = isTablet;
        this.listener = listener;
        pageNums = new ArrayList<>();
        // The page count is read once here; pageNums[i] == i, so a position and its page index
        // coincide.
        for (int i = 0; i < djvuLibre.getPagesCount(); i++) {
            pageNums.add(i);
        }
    }

    @Override
    public int getItemCount() {
        return pageNums.size();
    }

    @NonNull
    @Override
    public PreviewViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.djvu_reader_preview_item, parent, false);
        return new PreviewViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PreviewViewHolder holder, int position) {
        // Screen width and height are read from MainActivity's static fields at every bind, so a
        // bind uses whatever values they hold at that moment.
        holder.bindPreview(pageNums.get(position), MainActivity.screenWidth, MainActivity.screenHeight,
                libreRef, listener, currentPosition, null, isTablet);
    }

    @Override
    public void onBindViewHolder(PreviewViewHolder holder, int position, List<Object> payloads) {
        holder.bindPreview(pageNums.get(position), MainActivity.screenWidth, MainActivity.screenHeight,
                libreRef, listener, currentPosition, payloads, isTablet);
    }

    /**
     * Both the old and the new row must rebind: the old one drops the background and the new one
     * gains it. For example, moving from 2 to 5 rebinds row 2 with a null background and row 5
     * with djvu_preview_bg.
     */
    public void setCurrentPosition(int currentPosition) {
        int oldPos = this.currentPosition;
        this.currentPosition = currentPosition;
        notifyItemChanged(oldPos, "UPDATE_POS");
        notifyItemChanged(this.currentPosition, "UPDATE_POS");
    }

    public static class PreviewViewHolder extends RecyclerView.ViewHolder {

        public final FrameLayout layout;
        public final ImageView previewImage;
        public final ProgressBar progressBar;

        public PreviewViewHolder(@NonNull View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.preview_layout);
            previewImage = itemView.findViewById(R.id.iv_preview);
            progressBar = itemView.findViewById(R.id.progress_preview);
        }

        public void bindPreview(int pageIndex, int width, int height,
                         WeakReference<ExtendedDjvuLibre> libreRef,
                         PreviewClickListener clickListener,
                         int currentPosition, List<Object> payloads,
                         boolean isTablet) {
            // The payload's content is never inspected; any payload triggers only the background
            // refresh.
            if (payloads != null && payloads.size() > 0) {
                updateBackground(currentPosition);
            } else {
                updateBackground(currentPosition);
                // INVISIBLE rather than GONE keeps the thumbnail's layout space while the progress
                // bar shows.
                previewImage.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                previewImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at tap time, so it reflects where the holder is
                        // now. It can be RecyclerView.NO_POSITION while the holder is pending
                        // removal.
                        clickListener.onPreviewClick(getAdapterPosition());
                    }
                });

                ExtendedDjvuLibre libre = libreRef.get();
                if (libre != null && !libre.isClosed()) {
                    ThumbnailRenderTask task = new ThumbnailRenderTask(App.getBackgroundExecutor(),
                            App.getMainThreadExecutor(), isTablet, libre);
                    task.start(pageIndex, width, height, progressBar, previewImage);
                }
            }
        }

        /**
         * Compares the holder's current adapter position, not pageIndex. The two match because
         * pageNums[i] == i.
         */
        public final void updateBackground(int currentPosition) {
            if (getAdapterPosition() == currentPosition) {
                layout.setBackgroundResource(R.drawable.djvu_preview_bg);
            } else {
                layout.setBackground(null);
            }
        }

    }

    public interface PreviewClickListener {
        void onPreviewClick(int pos);
    }

}
