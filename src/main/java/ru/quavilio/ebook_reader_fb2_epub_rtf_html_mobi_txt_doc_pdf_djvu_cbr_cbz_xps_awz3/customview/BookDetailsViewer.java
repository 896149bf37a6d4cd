/*
 * Details panel with a tab strip over a ViewPager2, where one DetailsAdapter supplies every page
 * and the first three tabs are labelled contents, bookmarks and quotes. Clicks and deletes inside
 * the adapter pass through a relay to an optional BookDetailsViewerListener and are dropped while
 * none is set. All the public mutators delegate to the adapter, so setupViews must have run first,
 * which the constructor ensures.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayoutMediator;

import com.google.android.material.tabs.TabLayout;

import app.books.list.DetailsAdapter;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.TocFile;

public class BookDetailsViewer extends LinearLayout {

    public TabLayout tabLayout;
    public ViewPager2 viewPager;
    public DetailsAdapter pagerAdapter;
    /**
     * May be null; each forwarding callback below checks it before use.
     */
    public BookDetailsViewerListener listener;

    public interface BookDetailsViewerListener {
        void onQuoteDelete(int position);

        void onTocItemSelected(int position);

        void onBookmarkClick(int position);

        void onQuoteClick(String key);

        void onBookmarkDelete(int adapterPosition);
    }

    public BookDetailsViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    /**
     * Empties the adapter's data and returns the tab strip to its first tab, which is the contents
     * page.
     */
    public void reset() {
        pagerAdapter.clear();
        tabLayout.selectTab(tabLayout.getTabAt(0));
    }

    public final void setupViews(Context context) {
        inflate(context, R.layout.book_details_viewer, this);

        tabLayout = findViewById(R.id.tabs_book_details);
        viewPager = findViewById(R.id.details_view_pager);

        // The relay reads the listener field only when an event fires. A listener passed to
        // setListener after construction therefore still receives every later event.
        pagerAdapter = new DetailsAdapter(new DetailsAdapter.DetailsListener() {
            @Override
            public void onQuoteDelete(int adapterPosition) {
                if (listener != null) listener.onQuoteDelete(adapterPosition);
            }

            @Override
            public void onTocItemSelected(int tocModelPosition) {
                if (listener != null) listener.onTocItemSelected(tocModelPosition);
            }

            @Override
            public void onBookmarkClick(int adapterPosition) {
                if (listener != null) listener.onBookmarkClick(adapterPosition);
            }

            @Override
            public void onQuoteClick(String key) {
                if (listener != null) listener.onQuoteClick(key);
            }

            @Override
            public void onBookmarkDelete(int adapterPosition) {
                if (listener != null) listener.onBookmarkDelete(adapterPosition);
            }
        });

        // The adapter must be set before the TabLayoutMediator below is attached, because
        // ViewPager2's mediator requires an adapter at attach time.
        viewPager.setAdapter(pagerAdapter);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });

        // The mediator creates one tab for each adapter page. Positions 0 to 2 get a label, and
        // any higher position is left without text.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            switch (position) {
                case 0:
                    tab.setText(R.string.contents);
                    break;
                case 1:
                    tab.setText(R.string.bookmarks);
                    break;
                case 2:
                    tab.setText(R.string.quotes);
                    break;
            }
        }).attach();
    }

    public void removeBookmark(int adapterPosition) {
        pagerAdapter.removeBookmark(adapterPosition);
    }

    public void removeQuote(int adapterPosition) {
        pagerAdapter.removeQuote(adapterPosition);
    }

    /**
     * Takes a bookmark id, not an adapter position as removeBookmark does, and passes both values
     * to the adapter unchanged.
     */
    public void renameBookmark(int id, String name) {
        pagerAdapter.renameBookmark(id, name);
    }

    /**
     * Sends the table of contents, then the bookmark index, then the title, author and quote count
     * to the adapter, in that order.
     */
    public void setBook(String bookTitle, String author, TocFile tocState, int bookmarkNumber, int quoteNumber) {
        pagerAdapter.setToc(tocState);
        pagerAdapter.setBookmarkIndex(bookmarkNumber);
        pagerAdapter.setBookInfo(bookTitle, author, quoteNumber);
    }

    public void updateQuoteNote(int adapterPosition, String note) {
        pagerAdapter.updateQuoteNote(adapterPosition, note);
    }

    public void setListener(BookDetailsViewerListener listener) {
        this.listener = listener;
    }
}
