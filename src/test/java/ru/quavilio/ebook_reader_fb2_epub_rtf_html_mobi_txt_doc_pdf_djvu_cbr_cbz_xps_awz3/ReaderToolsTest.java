package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.storage.PreferenceStore;
import reader.core.pages.PageNumber;
import reader.core.pages.PageNumbers;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.activity.MainActivity;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.BookDetailsViewer;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.BookReaderMenu;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.BookSearchHistoryView;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.BookQuote;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.BookSearchHistory;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.Bookmark;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.TocFile;
import wa.HistoryVisibilityListener;

/** The text reader's panels, each in the started app, before they are joined to the text reader. */
@RunWith(RobolectricTestRunner.class)
public class ReaderToolsTest {

    MainActivity activity;
    final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.storage();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
    }

    /** Puts the panel over the app's screen and lays it out. */
    <T extends View> T add(T panel) {
        ((ViewGroup) activity.findViewById(R.id.main_layout)).addView(panel);
        return layout(panel);
    }

    static <T extends View> T layout(T panel) {
        panel.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        panel.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
        return panel;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    BookDetailsViewer details() {
        BookDetailsViewer viewer = add(new BookDetailsViewer(activity, null));
        viewer.setListener(new BookDetailsViewer.BookDetailsViewerListener() {
            public void onPageSelected(int position) {
                heard.add("quote delete " + position);
            }

            public void onPageScrolled(int position) {
                heard.add("toc " + position);
            }

            public void onPageStateChanged(int position) {
                heard.add("bookmark " + position);
            }

            public void onLinkClicked(String key) {
                heard.add("quote " + key);
            }

            public void onItemSelected(int adapterPosition) {
                heard.add("bookmark delete " + adapterPosition);
            }
        });
        return viewer;
    }

    @Test
    public void contentsListEveryEntryMarkTheCurrentOneAndGoToTheTappedParagraph() {
        PageNumbers toc = new PageNumbers("Book");
        PageNumber two = new PageNumber("Two", 10), twoA = new PageNumber("Two A", 14);
        toc.add(null, new PageNumber("One", 0));
        toc.add(null, two);
        toc.add(two, twoA);
        HashMap<Integer, Integer> pages = new HashMap<>(Map.of(0, 1, 10, 3, 14, 4));
        BookDetailsViewer viewer = details();
        viewer.setBook("Book", null, new TocFile(toc, 15, "Book", pages), -1, -1);
        ListView list = layout(viewer).findViewById(R.id.lv_details_toc);

        assertEquals(3, list.getChildCount());
        View row = list.getChildAt(2);
        assertEquals("Two A", text(row, R.id.tv_toc_title));
        assertEquals("4", text(row, R.id.tv_toc_page));
        assertTrue(row.findViewById(R.id.tv_toc_title).getPaddingStart() > list.getChildAt(1).findViewById(R.id.tv_toc_title).getPaddingStart());
        assertEquals(activity.getColor(R.color.selected_item), ((ColorDrawable) row.getBackground()).getColor());
        assertNull(list.getChildAt(1).getBackground());

        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(List.of("toc 10"), heard);

        // A book without a reading position marks no entry.
        viewer.setBook("Book", null, new TocFile(toc, null, "Book", pages), -1, -1);
        assertNull(layout(viewer).<ListView>findViewById(R.id.lv_details_toc).getChildAt(2).getBackground());
    }

    @Test
    public void bookmarksAndQuotesReportTheirActionsAndShowTheHostsChanges() {
        Bookmark marks = new Bookmark("sha");
        marks.addBookmark(activity, 4);
        marks.addBookmark(activity, 9);
        PreferenceStore.getInstance().saveBookmarks(List.of(marks));
        BookQuote quotes = new BookQuote("sha");
        quotes.addQuote("To be");
        quotes.addQuote("or not");
        PreferenceStore.getInstance().saveBookQuotes(List.of(quotes));
        BookDetailsViewer viewer = details();
        viewer.setBook("Hamlet", "Shakespeare", null, 0, 0);

        viewer.tabLayout.x(1).view.performClick();
        RecyclerView list = layout(viewer).findViewById(R.id.rv_details_bookmarks);
        assertEquals("10", text(list.getChildAt(1), R.id.tv_bookmark_page));
        list.getChildAt(1).findViewById(R.id.bookmark_layout).performClick();
        list.getChildAt(0).findViewById(R.id.iv_bookmark_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        menu.getMenu().performIdentifierAction(R.id.menu_bookmark_delete, 0);
        menu.getMenu().performIdentifierAction(R.id.menu_bookmark_edit, 0);
        assertEquals("Bookmark 1", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_bookmark_name)).getText().toString());
        viewer.addItem(1, "Ghost");
        viewer.goToItem(0);
        assertEquals(1, list.getChildCount());
        assertEquals("Ghost", text(list.getChildAt(0), R.id.tv_bookmark_name));

        viewer.tabLayout.x(2).view.performClick();
        list = layout(viewer).findViewById(R.id.rv_details_quote);
        list.getChildAt(0).findViewById(R.id.quote_layout).performClick();
        list.getChildAt(0).findViewById(R.id.iv_book_quote_menu).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(activity.getString(R.string.add_note), menu.getMenu().findItem(R.id.menu_quote_add_note).getTitle().toString());
        menu.getMenu().performIdentifierAction(R.id.menu_quote_copy, 0);
        assertEquals("To be", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        menu.getMenu().performIdentifierAction(R.id.menu_quote_share, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Hamlet\nShakespeare\n\nTo be", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        menu.getMenu().performIdentifierAction(R.id.menu_quote_delete, 0);
        viewer.updateItem(1, "Hamlet's doubt");
        viewer.removeItem(0);
        assertEquals(1, list.getChildCount());
        assertEquals("Hamlet's doubt", text(list.getChildAt(0), R.id.tv_book_quote_note));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.quote_note).getVisibility());

        assertEquals(List.of("bookmark 9", "bookmark delete 0", "quote To be", "quote delete 0"), heard);
    }

    @Test
    public void readerMenuReportsEachChoiceAndKeepsItForTheNextOpening() {
        BookReaderMenu menu = add(new BookReaderMenu(activity, null));
        menu.setListener(new BookReaderMenu.MenuListener() {
            public void onLineSpaceIncrease() {
                heard.add("line+");
            }

            public void onLineSpaceDecrease() {
                heard.add("line-");
            }

            public void onFontSizeIncrease() {
                heard.add("size+");
            }

            public void onFontSizeDecrease() {
                heard.add("size-");
            }

            public void onBackgroundTap() {
                heard.add("background");
            }

            public void onColorProfileSelected(int position) {
                heard.add("profile " + position);
            }

            public void onFontFamilySelected(int position) {
                heard.add("font " + position);
            }

            public void onTextAlignSelected(int position) {
                heard.add("align " + position);
            }

            public void onPageMarginsChanged(boolean isChecked) {
                heard.add("margins " + isChecked);
            }
        });
        menu.refresh("18", "2");
        layout(menu);
        assertEquals(List.of(), heard);

        menu.findViewById(R.id.iv_book_font_size_increase).performClick();
        assertEquals(View.INVISIBLE, menu.colorProfileLayout.getVisibility());
        menu.findViewById(R.id.book_reader_background).performClick();
        assertEquals(View.VISIBLE, menu.colorProfileLayout.getVisibility());
        menu.findViewById(R.id.book_reader_background).performClick();
        // A choice from the dropdown (Robolectric's spinner reports it at once).
        menu.colorProfileSpinner.setSelection(3);
        menu.pageMarginsSwitch.performClick();
        assertEquals(List.of("size+", "background", "profile 3", "margins true"), heard);

        BookReaderMenu next = new BookReaderMenu(activity, null);
        next.refresh("20", "2");
        assertEquals(3, next.colorProfileSpinner.getSelectedItemPosition());
        assertTrue(next.pageMarginsSwitch.isChecked());
    }

    @Test
    public void searchHistoryListsNewestFirstAndHandsATappedQueryBack() {
        BookSearchHistoryView view = add(new BookSearchHistoryView(activity, null));
        view.listener = new HistoryVisibilityListener() {
            public void onHistoryVisibilityChanged(boolean visible) {
                heard.add("shown " + visible);
            }

            public void onSearchSelected(String query) {
                heard.add("search " + query);
            }
        };
        BookSearchHistory history = new BookSearchHistory("sha");
        view.setHistory(history);
        history.addToHistory("whale");
        history.addToHistory("ship");
        history.addToHistory("whale");
        view.setHistory(history);
        layout(view);

        assertEquals(2, view.historyList.getChildCount());
        assertEquals("ship", text(view.historyList.getChildAt(0), R.id.tv_search_history));
        view.historyList.getChildAt(1).findViewById(R.id.item_layout).performClick();
        assertEquals(List.of("shown false", "shown true", "search whale"), heard);
        assertFalse(view.placeholderView.isShown());
    }
}
