/*
 * Shows a comic as a swipeable pager of page images, with tap zones, a seek bar with a page label,
 * and a reading progress bar. openComic records the start page, builds the tap detector, replaces
 * any previous loader and starts loading. The loader reports back through loadListener; onLoaded
 * installs a PagePagerAdapter, records pageCount, sizes the seek bar, jumps to currentPage and
 * drops the loader. From then on every page change goes through syncCurrentPage, which updates
 * currentPage, the seek bar and the progress bar, then notifies the PageListener. reset returns
 * the view to its state before openComic.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import app.files.ComicLoader;
import app.books.list.PagePagerAdapter;

import java.util.List;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.App;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;

public class ComicViewer extends RelativeLayout {

	/**
	 * Receives the 0-based page index on each selection, and the toggles of the navigation panel
	 * made by a middle tap; every call is skipped while callback is null.
	 */
	public interface PageListener {
		void onPageSelected(int page);
		void onControlsShown();
		void onControlsHidden();
	}

	public ComicViewPager viewPager;
	public ProgressBar comicProgress;
	public SeekBar pageSeekBar;
	public TextView pageNavText;
	public LinearLayout pageNavLayout;
    public LinearLayout progressPanel;
	public PageListener callback;
	public TextView errorMessage;
	public GestureDetector gestureDetector;
	public ComicLoader loader;
	public String comicPath;
	/**
	 * Holds the start page until onLoaded jumps to it; after that syncCurrentPage keeps it equal
	 * to the pager's item.
	 */
	public int currentPage = 0;
	/**
	 * Set in onLoaded to the adapter count; the seek bar maximum is the last page index.
	 */
	public int pageCount = 0;

	public ComicViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public void openComic(String path, String password, int startPage) {
		currentPage = startPage;
		comicPath = path;
        progressPanel.setVisibility(View.VISIBLE);
		// A new detector is built on each open; the pager's touch listener reads this field on
		// every event, and onLoaded hands the same detector to the page adapter.
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				float xPos = e.getX();

				// Middle third toggles the navigation panel, left third goes back, right third goes forward
				if (xPos >= viewPager.getWidth() / 3f && xPos <= viewPager.getWidth() / 3f * 2) {
					if (pageNavLayout.getVisibility() == View.VISIBLE) {
						pageNavLayout.setVisibility(View.GONE);
						if (callback != null) callback.onControlsHidden();
					} else {
						pageNavLayout.setVisibility(View.VISIBLE);
						if (callback != null) callback.onControlsShown();
					}
				} else if (xPos < viewPager.getWidth() / 3f) {
					if (viewPager.getCurrentItem() > 0) viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
				} else if (xPos > viewPager.getWidth() / 3f * 2) {
					// The adapter is null until onLoaded, so taps on the right third do nothing
					// before loading ends, and also do nothing on the last page.
					if (viewPager.getAdapter() != null && viewPager.getCurrentItem() < viewPager.getAdapter().getCount() - 1) {
						viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
					}
				}
				// Every confirmed tap counts as consumed, even when it changes nothing.
				return true;
			}
		});

		// Detaching first stops the old load from reaching loadListener once the new loader is
		// attached.
		if (loader != null) {
			loader.detach();
			loader = null;
		}

		loader = new ComicLoader(App.getBackgroundExecutor(), App.getMainThreadExecutor());
		loader.attach(loadListener);
		loader.load(getContext(), path);
	}

	public void goToPage(int page) {
		// pageCount stays 0 until onLoaded, so any page is rejected with a toast before the comic
		// has loaded.
		if (page < 0 || page >= pageCount) {
			Toast.makeText(getContext(), R.string.error_page_out_of_range, Toast.LENGTH_LONG).show();
			return;
		}

		viewPager.setCurrentItem(page, true);
	}

	/**
	 * Called from the constructor; every other method relies on the fields set here.
	 */
	public final void initViews(Context context) {
		inflate(context, R.layout.comic_viewer, this);
        progressPanel = findViewById(R.id.panel_progress);
		comicProgress = findViewById(R.id.progress_comic);
		viewPager = findViewById(R.id.view_pager);
		pageNavLayout = findViewById(R.id.pageNavLayout);
		pageNavText = findViewById(R.id.pageNavTextView);
		pageSeekBar = findViewById(R.id.pageSeekBar);
		loadingProgress = findViewById(R.id.comic_loading_progress);
		errorMessage = findViewById(R.id.comic_error_message);

		viewPager.setOffscreenPageLimit(3);
		viewPager.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Until openComic creates the detector this returns false, and the pager gets
				// every event for swiping.
				return gestureDetector != null && gestureDetector.onTouchEvent(event);
			}
		});

		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Swipes, taps, seek bar jumps and calls to setCurrentItem all change the selected
				// item and so reach syncCurrentPage here.
				syncCurrentPage();
			}
		});

		pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The pager jumps only when the drag ends, without animation; while the thumb
				// moves only the label changes.
				viewPager.setCurrentItem(seekBar.getProgress());
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The label is 1-based: progress 0 with a maximum of 9 shows "1 / 10".
				String text = (progress + 1) + " / " + (seekBar.getMax() + 1);
				pageNavText.setText(text);
			}
		});

		// Keeps the navigation panel drawn above the pager.
		pageNavLayout.bringToFront();
	}

	public void goToNextPage() {
		if (viewPager.getAdapter() == null) return;
		if (currentPage < viewPager.getAdapter().getCount() - 1) {
			// Unlike tap navigation, this jumps without animation; it stops at the last page.
			viewPager.setCurrentItem(currentPage + 1);
		}
	}

	public void refreshPages() {
		if (viewPager.getAdapter() == null) return;
		viewPager.getAdapter().notifyDataSetChanged();
		// Rebinds the adapter's pages and returns to currentPage.
		viewPager.setCurrentItem(currentPage);
	}

	public void detachCallback() {
		callback = null;
		// The loader reference is kept, so a later setCallback can attach loadListener to it
		// again.
		if (loader != null) {
			loader.detach();
		}
	}

	public void setCallback(PageListener callback) {
		this.callback = callback;
		if (loader != null) {
			// After onLoaded the loader is null, so this only matters while a load is still
			// running.
			loader.attach(loadListener);
		}
	}

	public void goToPreviousPage() {
		if (currentPage <= 0 || viewPager.getAdapter() == null) return;
		viewPager.setCurrentItem(currentPage - 1);
	}

	public void reset() {
		currentPage = 0;
		pageCount = 0;
		// With no detector, the touch listener passes every event to the pager.
		gestureDetector = null;
		pageNavLayout.setVisibility(View.GONE);
		comicProgress.setProgress(0);
		viewPager.setAdapter(null);
		if (loader != null) {
			loader.detach();
			loader = null;
		}
	}

	/**
	 * The percentage uses integer division. Item 3 of 11 pages gives 3 * 100 / 10 = 30; a single
	 * page is 100.
	 */
	public final void syncCurrentPage() {
		if (viewPager.getAdapter() == null) {
			return;
		}
		currentPage = viewPager.getCurrentItem();
		pageSeekBar.setProgress(viewPager.getCurrentItem());
		int lastPage = viewPager.getAdapter().getCount() - 1;
		// lastPage of 0 means a one-page comic, and the check also keeps the division from
		// dividing by zero.
		comicProgress.setProgress(lastPage > 0 ? viewPager.getCurrentItem() * 100 / lastPage : 100);
		if (callback != null) callback.onPageSelected(currentPage);
	}

	/**
	 * One final instance is attached by both openComic and setCallback, so reattaching never
	 * creates a second listener.
	 */
	public final ComicLoader.Callback loadListener = new ComicLoader.Callback() {
		@Override
		public void onNoEntries() {
			loadingProgress.setVisibility(GONE);
			// The pager is left as onLoading set it, so only the error text shows.
			errorMessage.setVisibility(VISIBLE);
		}

		@Override
		public void onLoading() {
			errorMessage.setVisibility(GONE);
			loadingProgress.setVisibility(VISIBLE);
			// The pager stays hidden until onLoaded has an adapter for it.
			viewPager.setVisibility(View.GONE);
		}

		@Override
		public void onLoaded(List<String> files) {
			loadingProgress.setVisibility(GONE);
			try {

				viewPager.setAdapter(new PagePagerAdapter(files, comicPath, PageImageView.ScaleMode.FIT_WIDTH, gestureDetector));
				viewPager.setVisibility(VISIBLE);
				if (viewPager.getAdapter() != null) {
					pageCount = viewPager.getAdapter().getCount();
					// The maximum is the last index, so seek progress equals the page index: 12
					// pages give a maximum of 11.
					pageSeekBar.setMax(pageCount - 1);
				}
				viewPager.setCurrentItem(currentPage, true);

			} catch (NullPointerException e) {
				e.printStackTrace();
				errorMessage.setVisibility(VISIBLE);
			} finally {
				// Runs on success and on failure, so after any onLoaded there is no loader for
				// detachCallback or setCallback to use.
				if (loader != null) {
					loader.detach();
					loader = null;
				}
			}
		}
	};

	/**
	 * Spinner shown by onLoading and hidden by onNoEntries and onLoaded.
	 */
	public ProgressBar loadingProgress;

}
