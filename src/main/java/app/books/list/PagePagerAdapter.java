/*
 * Supplies ViewPager pages that show the image entries listed in pages from the file at filePath.
 * PageBitmapLoader loads each image in the background. For each page, instantiateItem inflates a
 * layout, hides the image behind a progress bar, applies the scale mode and sends touches to the
 * shared GestureDetector. It then adds the layout to the container and returns it as the page key,
 * and isViewFromObject and destroyItem both rely on that key being the layout view.
 */
package app.books.list;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import app.files.PageBitmapLoader;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.App;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.PageImageView;

public class PagePagerAdapter extends PagerAdapter {

    /**
     * Entry names inside filePath, copied from the caller's list; a position indexes this list.
     */
    public List<String> pages;
    public GestureDetector gestureDetector;
    public String filePath;
    public PageImageView.ScaleMode viewMode;

    public PagePagerAdapter(List<String> pages, String filePath, PageImageView.ScaleMode viewMode,
                            GestureDetector gestureDetector) {
        this.pages = new ArrayList<>(pages);
        this.filePath = filePath;
        this.gestureDetector = gestureDetector;
        this.viewMode = viewMode;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
        // object is the layout that instantiateItem added and returned.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // instantiateItem returns the layout View as the key, so for those keys the instanceof
        // test fails. POSITION_NONE comes back, and ViewPager recreates the page on
        // notifyDataSetChanged.
        if (object instanceof String && pages.contains(object)) {
            return POSITION_UNCHANGED;
        } else {
            return POSITION_NONE;
        }
    }

    @NonNull
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        View layout = inflater.inflate(R.layout.comic_reader_page, container, false);

        PageImageView imageView = layout.findViewById(R.id.pageImageView);
        ProgressBar progressBar = layout.findViewById(R.id.pageProgressBar);
        imageView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // Only ASPECT_FILL turns on the right-edge translation; other modes leave that setting
        // untouched.
        if (viewMode == PageImageView.ScaleMode.ASPECT_FILL) {
            imageView.setTranslateToRightEdge(true);
        }
        imageView.setViewMode(viewMode);

        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Without a detector the handler returns false, so the touch is not consumed.
                if (gestureDetector != null) {
                    return gestureDetector.onTouchEvent(event);
                } else {
                    return false;
                }
            }
        });

        String entryName = pages.get(position);

        PageBitmapLoader loader = new PageBitmapLoader(App.getBackgroundExecutor(), App.getMainThreadExecutor());
        // The loader receives both views, so it can replace the progress bar with the image.
        loader.load(filePath, entryName, progressBar, imageView);

        // The adapter must add the view to the container itself before returning it as the key.
        container.addView(layout);
        return layout;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Identity comparison works because the key object is the page's root view.
        return view == object;
    }

}
