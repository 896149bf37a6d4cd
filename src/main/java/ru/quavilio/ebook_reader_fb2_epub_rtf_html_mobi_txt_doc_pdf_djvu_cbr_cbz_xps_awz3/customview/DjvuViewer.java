/*
 * Shows a DjVu book as a pager of pages, with a horizontal preview strip, a page seek bar, a
 * bottom panel and a text search with per-book history. openDocument opens the file into
 * ExtendedDjvuLibre, hashes it for history lookup, attaches the page and preview adapters, and
 * only then registers the page callback. Each page change runs through pageChangeListener and
 * onPageChanged, which update currentPage, backPage and the saved last position, then move
 * seekPage, the seek bar and the preview strip. startSearch replaces any running TextSearchTask,
 * whose listener appends matches to searchResults under that list's lock while navigation reads it
 * on the UI thread. pauseSearch and attachListeners detach and reattach listeners around a pause,
 * and close stops the search and closes the document.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview;

import android.app.Activity;
import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.files.TextSearchTask;
import app.books.list.DjvuPageAdapter;
import app.books.list.DjvuPreviewAdapter;
import app.storage.PreferenceStore;
import app.ebook.util.AppUtils;
import app.reader.view.CenteringItemDecoration;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.App;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.DjvuSearchHistory;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.DjvuSearchPage;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.ExtendedDjvuLibre;

/**
 * Implements the preview click callback so the DjvuPreviewAdapter built in openDocument can send
 * taps on thumbnails back to onPreviewClick.
 */
public class DjvuViewer extends RelativeLayout implements DjvuPreviewAdapter.PreviewClickListener {

    /**
     * Null before openDocument succeeds and after close; the navigation methods and onPageChanged
     * return early while it is null.
     */
    public ExtendedDjvuLibre doc = null;

    public RecyclerView previewList;
    public DjvuViewerListener listener = null;
    /**
     * Page the pager shows; it is set only through onPageChanged or openDocument, not by the
     * navigation calls themselves.
     */
    public int currentPage = 0;
    /**
     * Page the back button returns to; it follows the current page only while the panel is hidden,
     * so browsing with the panel open keeps the page the user started from.
     */
    public int backPage = 0;
    /**
     * Page shown by the seek bar and preview strip, which can differ from currentPage while the
     * user drags the seek bar or flings the previews.
     */
    public int seekPage = 0;
    public TextView currentPageText;
    public TextView searchProgressText;
    /**
     * Index into searchResults of the result on screen, or -1 when none has been chosen yet.
     */
    public int searchIndex = -1;
    /**
     * Index into searchHistories of this book's entry, or -1 until showSearchHistory finds or
     * creates it; resetSearchState and openDocument clear it.
     */
    public int historyIndex = -1;
    public boolean isTablet;
    public boolean panelHidden = true;
    public boolean searching = false;
    public ProgressBar loadingProgress;
    public String lastFileName;
    public String lastFilePath;
    public TextSearchTask searchTask = null;
    public Button backPageButton;
    public SeekBar pageSeekBar;
    public ViewPager2 pager;
    public RelativeLayout previewsLayout;
    public View panel;
    public ImageView bookmarkIcon;
    public LinearLayout bookmarkButton;
    public LinearLayout searchPanel;
    /**
     * onMatchFound adds to this list while holding its lock and then posts UI work. Readers on the
     * UI thread take the same lock.
     */
    public final List<DjvuSearchPage> searchResults = new ArrayList<>();
    public DjvuSearchHistoryView searchHistoryView;
    /**
     * Loaded once in initViews and written back whole after each change; entries are matched to a
     * book by its SHA-1.
     */
    public List<DjvuSearchHistory> searchHistories;
    /**
     * 0 means vertical paging and 1 horizontal, persisted under DJVU_READER_SCROLL_TYPE.
     */
    public int scrollType;
    public String bookSha1;

    public DjvuPageAdapter pageAdapter = null;

    /**
     * Views and listeners are all wired here; no document is open until openDocument is called.
     */
    public DjvuViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }


    public void clearListener() {
        this.listener = null;
    }

    /**
     * Accepts zero-based pages from 0 to count-1; for a 10-page book, 10 or -1 is reported through
     * onError and the pager stays put. On success currentPage changes later, when
     * pageChangeListener fires.
     */
    public void goToPage(int pageNumber) {
        if (doc == null)
            return;

        if (pageNumber < 0 || pageNumber > doc.getPagesCount() - 1) {
            if (listener != null)
                listener.onError(R.string.error_page_out_of_range);
            return;
        }
        pager.setCurrentItem(pageNumber, true);
    }

    /**
     * At the last page, for example currentPage 9 of 10, pageNum 10 fails the bound and nothing
     * happens; unlike goToPage no error is reported.
     */
    public void goToNextPage() {
        if (doc == null)
            return;
        int pageNum = currentPage + 1;
        if (pageNum < 0 || pageNum >= doc.getPagesCount())
            return;
        pager.setCurrentItem(pageNum, true);
    }


    /**
     * Only the lower bound needs checking, since currentPage never exceeds the last page.
     */
    public void goToPrevPage() {
        if (doc == null)
            return;
        int pageNum = currentPage - 1;
        if (pageNum < 0)
            return;
        pager.setCurrentItem(pageNum, true);
    }

    /**
     * Detaches listeners but leaves the task running and its results kept; attachListeners
     * reconnects both so later matches reach searchResults again.
     */
    public void pauseSearch() {

        searchHistoryView.removeListener();
        if (searchTask != null)
            searchTask.removeListener();
    }

    /**
     * Returns false when the open search history view was closed, so the caller can tell the
     * request was consumed; true means nothing here was open.
     */
    public boolean hideContent() {
        boolean result = true;
        if (searchHistoryView.getVisibility() == View.VISIBLE) {
            resetSearchState();
            result = false;
        }
        return result;
    }

    public final void hideContentViews(){
        loadingProgress.setVisibility(View.GONE);
        pager.setVisibility(GONE);
    }

    /**
     * A query picked from history is searched with addToHistory false, since it is already in the
     * list.
     */
    public void attachListeners() {

        searchHistoryView.setListener(new DjvuSearchHistoryView.HistoryListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                if (listener != null)
                    listener.onSearchVisibilityChanged(visible);
            }

            @Override
            public void onSearchSelected(String findInBook) {
                startSearch(findInBook, false);
            }
        });
        if (searchTask != null)
            searchTask.setListener(searchListener);
    }

    /**
     * Rebinds every page and jumps without animation back to currentPage, which a full data change
     * might otherwise lose.
     */
    public void refreshPages() {

        if (pageAdapter == null)
            return;

        pageAdapter.notifyDataSetChanged();
        pager.setCurrentItem(currentPage, false);
    }

    /**
     * Appends a new empty entry for the current book, records its position in historyIndex and
     * persists the whole list.
     */
    public final void addSearchHistory() {
        DjvuSearchHistory searchHistory = new DjvuSearchHistory(bookSha1);
        searchHistories.add(searchHistory);
        historyIndex = searchHistories.indexOf(searchHistory);
        PreferenceStore.getInstance().saveSearchHistory(searchHistories);
    }

    /**
     * Linear scan by bookSha1; the first matching entry wins, and a new one is created only when
     * none matches.
     */
    public final void findOrCreateHistory() {
        if (searchHistories.size() == 0){
            addSearchHistory();
        } else {
            boolean foundHistory = false;
            for (DjvuSearchHistory history : searchHistories) {
                if (history.getBookSha1().equals(bookSha1)) {
                    historyIndex = searchHistories.indexOf(history);
                    foundHistory = true;
                    break;
                }
            }
            if (!foundHistory) {
               addSearchHistory();
            }
        }
    }

    /**
     * Leaves searchResults and searchIndex as they are; only the task, the page highlight and the
     * search panel are cleared, and the normal panel returns according to panelHidden.
     */
    public void stopSearch() {
        if (searchTask != null) {
            searchTask.removeListener();
            searchTask.release();
            searchTask = null;
        }

        if (pageAdapter != null) {
            pageAdapter.setSearchText(null);
        }

        searching = false;
        updatePanelVisibility();
        searchPanel.setVisibility(GONE);
    }

    /**
     * Does nothing unless showSearchHistory has selected this book's entry; otherwise it empties
     * that entry's queries, saves and redraws the list.
     */
    public void clearSearchHistory(){
        if (historyIndex != -1) {
            DjvuSearchHistory history = searchHistories.get(historyIndex);
            history.getSearchList().clear();
            PreferenceStore.getInstance().saveSearchHistory(searchHistories);
            searchHistoryView.showHistory(history);
        }
    }

    /**
     * The query is stored only while historyIndex is set, which holds only after
     * showSearchHistory, and a query already in the list is not added twice.
     */
    public void startSearch(String findInBook, boolean addToHistory) {

        if (addToHistory) {
            // добавление запроса в историю поиска
            if (historyIndex != -1) {
                DjvuSearchHistory history = searchHistories.get(historyIndex);
                if (!history.getSearchList().contains(findInBook)) {
                    history.getSearchList().add(findInBook);
                }
                PreferenceStore.getInstance().saveSearchHistory(searchHistories);
            }
        }

        // Closes the history view and clears historyIndex, so a second search before reopening
        // history is not recorded.
        resetSearchState();

        // The old task is detached and released before a new one starts, so its late matches
        // cannot be appended to the new results.
        if (searchTask != null) {
            searchTask.removeListener();
            searchTask.release();
            searchTask = null;
        }

        searching = true;
        // With -1 the first match that arrives makes the pager jump to it.
        searchIndex = -1;

        searchProgressText.setText(this.getContext().getString(R.string.reader_search_progress,
                0, 0));
        searchPanel.setVisibility(View.VISIBLE);
        previewsLayout.setVisibility(View.GONE);
        panel.setVisibility(View.GONE);
        // Page highlighting uses the new query straight away, before any match arrives.
        if (pageAdapter != null)
            pageAdapter.setSearchText(findInBook);

        // Cleared only after the old task is released and before the new one is created, so the
        // list holds matches for this query alone.
        searchResults.clear();

        searchTask = new TextSearchTask(this.doc, App.getBackgroundExecutor(), App.getMainThreadExecutor());
        searchTask.setListener(searchListener);
        searchTask.search(findInBook);
    }

    /**
     * Also tells the listener the search was closed, even when only the history view was open.
     */
    public void resetSearchState() {

        historyIndex = -1;
        searchHistoryView.clearHistory();
        searchHistoryView.setVisibility(GONE);
        if (listener != null)
            listener.onSearchClosed();
    }

    public void setBookmarkVisible(boolean result) {

        bookmarkIcon.setVisibility(result ? View.VISIBLE : GONE);
    }

    public void setListener(DjvuViewerListener listener) {
        this.listener = listener;
    }

    /**
     * Called from the constructor; the layout must be inflated before any findViewById below
     * returns the child views.
     */
    public final void initViews(Context context) {

        searchHistories = PreferenceStore.getInstance().getSearchHistory();
        isTablet = getResources().getBoolean(R.bool.is_tablet);
        inflate(context, R.layout.djvu_viewer, this);
        searchHistoryView = findViewById(R.id.djvu_search_history_view);
        searchPanel = findViewById(R.id.search_panel);
        ImageView searchNext = findViewById(R.id.iv_search_next);
        ImageView searchPrev = findViewById(R.id.iv_search_prev);
        ImageView searchClose = findViewById(R.id.iv_search_clear);
        searchProgressText = findViewById(R.id.tv_search_progress);
        currentPageText = findViewById(R.id.tv_djvu_current_page);
        loadingProgress = findViewById(R.id.djvu_loading_progress);
        pageSeekBar = findViewById(R.id.sb_djvu_pages);
        previewList = findViewById(R.id.rv_previews);
        pager = findViewById(R.id.djvu_view_pager);
        panel = findViewById(R.id.djvu_panel);
        bookmarkButton = findViewById(R.id.btn_djvu_add_bookmark);
        bookmarkIcon = findViewById(R.id.iv_djvu_bookmark);
        backPageButton = findViewById(R.id.btn_djvu_back_page);
        previewsLayout = findViewById(R.id.previews_layout);
        ImageView scrollTypeButton1 = findViewById(R.id.iv_triangle_top);
        ImageView scrollTypeButton2 = findViewById(R.id.iv_triangle_bottom);


        // Vector icons are built against the current theme so theme colours apply to them.
        searchClose.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_djvu_reader_search_close, getContext().getTheme()));
        searchNext.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_djvu_reader_search_arrow_right, getContext().getTheme()));
        searchPrev.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_djvu_reader_search_arrow_left, getContext().getTheme()));
        scrollTypeButton1.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_triangle, context.getTheme()));
        scrollTypeButton2.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_triangle, context.getTheme()));
        bookmarkIcon.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_bookmark, context.getTheme()));
        scrollTypeButton1.setOnClickListener(v -> toggleScrollType());
        scrollTypeButton2.setOnClickListener(v -> toggleScrollType());


        previewList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        previewList.addItemDecoration(new CenteringItemDecoration());

        // snaps the preview list to one page per fling and keeps the seek bar in sync
        LinearSnapHelper snapHelper = new LinearSnapHelper() {
            // Moves exactly one item per fling, whatever the speed: with item 5 centred, a
            // negative velocity gives 4 and any other gives 6. The result is clamped to
            // 0..count-1, and -1 when no view is centred means no snap.
            @Override
            public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
                View centerView = findSnapView(layoutManager);
                if (centerView == null) {
                    return -1;
                }
                int position = layoutManager.getPosition(centerView);

                // A horizontal manager cannot scroll vertically, so the next line falls back to
                // this horizontal target.
                int horizontalTarget = layoutManager.canScrollHorizontally() ? velocityX < 0 ? position - 1 : position + 1 : -1;

                int targetPosition = layoutManager.canScrollVertically() ? velocityY < 0 ? position - 1 : position + 1 : horizontalTarget;

                targetPosition = Math.min(layoutManager.getItemCount() - 1, Math.max(targetPosition, 0));
                // Fling also drives the seek bar, whose change listener then updates the page
                // text.
                seekPage = targetPosition;
                syncSeekBar();
                return targetPosition;
            }
        };
        snapHelper.attachToRecyclerView(previewList);

        scrollType = PreferenceStore.getInstance().getInt("DJVU_READER_SCROLL_TYPE", 0);

        bookmarkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onBookmarkClicked();
            }
        });

        // Runs for programmatic setProgress too, as syncSeekBar does; progress 2 in a 10-page book
        // shows "3/10". Dragging moves only seekPage and the previews, never the pager.
        pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (doc != null) {
                    seekPage = seekBar.getProgress();
                    String pageNum = (seekBar.getProgress() + 1) + "/" + doc.getPagesCount();
                    currentPageText.setText(pageNum);
                    // Programmatic callers scroll the previews themselves, so only user drags do
                    // it here.
                    if (fromUser)
                        scrollPreviewsToSelection();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        currentPageText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onCurrentPageClicked();
            }
        });

        backPageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps without animation to the remembered page and brings the seek bar and
                // previews back in line with it.
                pager.setCurrentItem(backPage, false);
                seekPage = backPage;
                syncSeekBar();
                scrollPreviewsToSelection();
            }
        });


        searchNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextSearchResult();
            }
        });

        searchPrev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrevSearchResult();
            }
        });

        // stopSearch does not notify the listener, so the close button reports it here.
        searchClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSearch();
                if (listener != null)
                    listener.onSearchClosed();
            }
        });
    }

    /**
     * A running search is stopped and released, then the page listener is removed, the adapters
     * are detached, and the document is closed last. Nulling doc makes the navigation methods
     * return early afterwards.
     */
    public void close() {
        // Stopping first releases the task before the document it reads from is closed.
        stopSearch();
        pager.unregisterOnPageChangeCallback(pageChangeListener);

        searchResults.clear();
        previewList.setAdapter(null);

        pager.setAdapter(null);
        if (doc != null) {
            doc.close();
            doc = null;
        }
        backPageButton.setEnabled(false);
    }

    /**
     * beginLoading resets the UI first, so a failed open leaves loading state, and the panels stay
     * hidden.
     */
    public void openDocument(int lastOpenPage, String fileName, String path) {

        beginLoading();

        lastFileName = fileName;
        lastFilePath = path;
        FileInputStream is = null;
        try {
            // On IOException the views are hidden, the listener is told and the method returns;
            // the outer finally still closes the stream.
            try {
                File file = new File(path);
                is = new FileInputStream(file);
                // The document is built from the stream's file descriptor before the stream is
                // closed in finally.
                doc = new ExtendedDjvuLibre(is.getFD());
                // The SHA-1 of the file content keys this book's search history.
                bookSha1 = AppUtils.computeSha1(file);
            } catch (IOException e) {
                e.printStackTrace();
                hideContentViews();
                if (listener != null)
                    listener.onDocumentFailed();
                return;
            }

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (doc == null) {
            hideContentViews();
            if (listener != null)
                listener.onDocumentFailed();
            return;
        }
        // All three positions start at the saved page, so the back button initially returns there;
        // the value is not range-checked here.
        seekPage = lastOpenPage;
        backPage = lastOpenPage;
        currentPage = lastOpenPage;

        historyIndex = -1;

        pager.setOrientation(scrollType == 0 ? ViewPager2.ORIENTATION_VERTICAL : ViewPager2.ORIENTATION_HORIZONTAL);

        // In night mode the adapter gets a colour-inverting filter; otherwise null.
        ColorMatrixColorFilter filter = null;
        if (PreferenceStore.getInstance().getBoolean("NIGHT_MODE", false))
            filter = AppUtils.createInvertColorFilter();

        // A tap toggles the panel only when no search is active; whenever the panel ends up
        // hidden, backPage is reset to the page now shown.
        pageAdapter = new DjvuPageAdapter(doc, new DjvuPageAdapter.PageClickListener() {
            @Override
            public void onPageClick() {

                if (!searching) {
                    panelHidden = !panelHidden;
                    updatePanelVisibility();
                }

                if (panelHidden)
                    backPage = currentPage;
            }
        }, filter);

        pager.setAdapter(pageAdapter);

        loadingProgress.setVisibility(View.GONE);
        pager.setVisibility(View.VISIBLE);
        // Posting waits until the pager has its adapter and a layout pass; the callback is
        // registered just before the jump so later page changes reach onPageChanged.
        pager.post(new Runnable() {
            @Override
            public void run() {
                pager.registerOnPageChangeCallback(pageChangeListener);
                pager.setCurrentItem(currentPage, true);
                syncSeekBar();
                scrollPreviewsToSelection();
            }
        });
        previewList.setAdapter(new DjvuPreviewAdapter(doc, isTablet, this));

        if (listener != null)
            listener.onScrollTypeChanged(scrollType);

        bookmarkButton.setVisibility(View.VISIBLE);

        pageSeekBar.setEnabled(true);
        // Max is count-1 so progress values map directly to zero-based page indexes.
        pageSeekBar.setMax(doc.getPagesCount() - 1);
        currentPageText.setEnabled(true);
        backPageButton.setEnabled(true);
    }

    /**
     * findOrCreateHistory sets historyIndex, which a later startSearch with addToHistory needs in
     * order to store the query.
     */
    public void showSearchHistory() {
        searchHistoryView.setVisibility(View.VISIBLE);
        findOrCreateHistory();
        if (historyIndex != -1)
            searchHistoryView.showHistory(searchHistories.get(historyIndex));
    }

    /**
     * Flips between 0 (vertical) and 1 (horizontal), applies it to the pager, persists it and
     * informs the listener.
     */
    public void toggleScrollType() {
        if (scrollType == 0) {
            scrollType = 1;
            pager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        } else {
            scrollType = 0;
            pager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        }
        PreferenceStore.getInstance().putInt("DJVU_READER_SCROLL_TYPE", scrollType);
        if (listener != null)
            listener.onScrollTypeChanged(scrollType);
    }

    /**
     * Order matters: onPageChanged updates currentPage and backPage before seekPage and the seek
     * bar follow the new page.
     */
    public final ViewPager2.OnPageChangeCallback pageChangeListener = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            onPageChanged(position);
            seekPage = position;
            syncSeekBar();
            scrollPreviewsToSelection();
        }
    };

    /**
     * Receives matches from TextSearchTask, which was given the background and main-thread
     * executors.
     */
    public final TextSearchTask.SearchListener searchListener = new TextSearchTask.SearchListener() {
        @Override
        public void onMatchFound(DjvuSearchPage pageSearchResult) {
            synchronized (searchResults) {
                searchResults.add(pageSearchResult);
                // The match is kept even when the activity is finishing; only the UI update is
                // skipped.
                if (getContext() == null || ((Activity) getContext()).isFinishing())
                    return;
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the first match moves the pager; later matches only raise the count
                        // in the progress text.
                        if (searchIndex == -1 && searchResults.size() > 0) {
                            searchIndex = 0;
                            int index = searchResults.get(searchIndex).getPageNum();
                            pager.setCurrentItem(index, false);
                            if (pageAdapter != null) {
                                pageAdapter.updateSearchPage(index, searchResults.get(searchIndex));
                            }

                        }
                        updateSearchProgressText();
                    }
                });
            }
        }

        // Releases the finished task; its results stay in searchResults for navigation.
        @Override
        public void onSearchFinished() {
            if (searchTask != null) {
                searchTask.removeListener();
                searchTask.release();
                searchTask = null;
            }
        }
    };

    /**
     * The preview strip always takes the same visibility as the panel, and the listener hears each
     * change.
     */
    public final void updatePanelVisibility() {

        if (panelHidden) {
            panel.setVisibility(View.GONE);
            if (listener != null)
                listener.onPanelVisibilityChanged(View.GONE);
        } else {
            panel.setVisibility(View.VISIBLE);
            if (listener != null) {
                listener.onPanelVisibilityChanged(View.VISIBLE);
            }
        }
        previewsLayout.setVisibility(panel.getVisibility());
    }

    /**
     * Resets the view to a blank loading state and forces the panel hidden.
     */
    public final void beginLoading() {
        searching = false;
        searchResults.clear();
        backPageButton.setEnabled(false);
        currentPageText.setEnabled(false);
        searchPanel.setVisibility(View.GONE);
        bookmarkButton.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.VISIBLE);
        pager.setVisibility(View.GONE);
        pageSeekBar.setEnabled(false);
        panelHidden = true;
        updatePanelVisibility();
    }

    /**
     * Starts at result 0 when none is shown; at the last result, for example index 2 of 3, it
     * stays put.
     */
    public final void showNextSearchResult() {
        synchronized (searchResults) {
            if (searchResults.size() > 0) {
                if (searchIndex == -1)
                    showSearchResult(0);
                else {
                    if ((searchIndex + 1) < searchResults.size())
                        showSearchResult(searchIndex + 1);
                }
            }
        }
    }

    /**
     * Also starts at result 0 when none is shown, and stays put at index 0.
     */
    public final void showPrevSearchResult() {
        synchronized (searchResults) {
            if (searchResults.size() > 0) {
                if (searchIndex == -1) {
                    showSearchResult(0);
                } else {
                    if ((searchIndex - 1) >= 0)
                        showSearchResult(searchIndex - 1);
                }
            }
        }

    }

    /**
     * Expects a valid index into searchResults; callers hold its lock. The pager moves only when
     * the result is on another page.
     */
    public final void showSearchResult(int index) {
        this.searchIndex = index;
        int pageNum = searchResults.get(index).getPageNum();
        if (pageNum != currentPage)
            pager.setCurrentItem(pageNum, false);

        updateSearchProgressText();
        if (pageAdapter != null)
            pageAdapter.updateSearchPage(pageNum, searchResults.get(searchIndex));
    }

    @Override
    public void onPreviewClick(int pageNum) {
        pager.setCurrentItem(pageNum, true);
    }

    /**
     * Every page change saves the file name, path and page, so the last open position is kept as
     * the user reads.
     */
    public final void onPageChanged(int pageNum) {

        if (doc == null)
            return;

        currentPage = pageNum;

        if (panelHidden)
            backPage = pageNum;

        PreferenceStore.getInstance().putString("LAST_OPEN_FILENAME", lastFileName);
        PreferenceStore.getInstance().putString("LAST_OPEN_FILEPATH", lastFilePath);
        PreferenceStore.getInstance().putInt("LAST_OPEN_PAGE", currentPage);

        // Lets the preview adapter mark the current page.
        if (previewList.getAdapter() != null) {
            ((DjvuPreviewAdapter) previewList.getAdapter()).setCurrentPosition(currentPage);
        }
        if (listener != null)
            listener.onPageSelected(currentPage);
    }

    /**
     * Posted so the width is measured before use; the offset centres a 90 dp preview, e.g. a 1080
     * px list with 270 px previews gives 540 - 135 = 405.
     */
    public final void scrollPreviewsToSelection() {
        previewList.post(new Runnable() {
            @Override
            public void run() {
                int offset = previewList.getWidth() / 2 - AppUtils.dpToPx(90) / 2;
                if (previewList.getLayoutManager() != null)
                    ((LinearLayoutManager) previewList.getLayoutManager()).scrollToPositionWithOffset(seekPage, offset);
            }
        });

    }


    /**
     * Shows a 1-based position: searchIndex 0 of 5 results gives 1 of 5, and -1 gives 0.
     */
    public final void updateSearchProgressText() {

        synchronized (searchResults) {

            searchProgressText.setText(this.getContext().getString(R.string.reader_search_progress,
                    searchIndex + 1, searchResults.size()));
        }
    }


    /**
     * Setting progress runs the seek bar listener with fromUser false, so the page text updates
     * but the previews are not scrolled from there.
     */
    public final void syncSeekBar(){
        pageSeekBar.setProgress(seekPage);
    }



    /**
     * Receives page, search, panel, bookmark and error events from the viewer; each callback runs
     * only while a listener is set.
     */
    public interface DjvuViewerListener {
        void onPageSelected(int pageNum);

        void onScrollTypeChanged(int scrollType);

        void onSearchClosed();

        void onSearchVisibilityChanged(boolean visible);

        void onDocumentFailed();

        void onError(int code);

        void onBookmarkClicked();

        void onCurrentPageClicked();

        void onPanelVisibilityChanged(int visibility);

    }

    public ExtendedDjvuLibre getDoc() {
        return doc;
    }

    /**
     * Returns -1 when no document is open, otherwise the document's page count.
     */
    public int getPagesCount() {
        if (doc != null) {
            return doc.getPagesCount();
        }
        return -1;
    }
}
