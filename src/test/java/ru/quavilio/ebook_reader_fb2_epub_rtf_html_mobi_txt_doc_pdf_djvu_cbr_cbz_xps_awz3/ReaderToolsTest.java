/*
 * Runs the text reader's tools as a user does, on an FB2 written before each test. The book has
 * sections One and Two, and Two holds a nested Two A that contains the one word tolvenfjord. Every
 * action goes through views. tool shows the toolbar if needed and clicks one of its buttons. tab
 * opens the details panel on contents, bookmarks or quotes. choose and shownMenu pick popup menu
 * items, and answer fills a dialog. tap settles after each click, so the next read sees its
 * effect. The asserts check both the views and what PreferenceStore and the style settings now
 * hold.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inspector.WindowInspector;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.books.BookFormats;
import app.config.ProviderConfigStore;
import app.storage.PreferenceStore;
import reader.core.paint.settings.ColorProfile;
import reader.core.paint.settings.LayoutSettings;
import reader.core.text.view.SelectedText;
import reader.core.text.view.style.BaseStyle;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.activity.MainActivity;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.BookReader;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.BookReaderMenu;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.TextWidgetExt;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.TocFile;

/** The text reader's tools, each run from its toolbar as a user runs it, on a book the test writes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class ReaderToolsTest {

    /**
     * Set in setUp with lanterns.fb2 already open, so every test starts on page 1 of the reader
     * with its widget laid out.
     */
    MainActivity activity;
    BookReader reader;
    TextWidgetExt widget;

    @Before
    public void setUp() throws Exception {
        // Two A sits inside Two, so the contents list has a third, indented entry. tolvenfjord
        // appears only in Two A, so searching for it lands on that entry's page.
        Host.file(Host.storage(), "lanterns.fb2", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><description><title-info>"
                + "<author><first-name>Mara</first-name><last-name>Lind</last-name></author><book-title>Copper Lanterns</book-title>"
                + "<lang>en</lang></title-info></description><body><section><title><p>One</p></title>" + ReaderTest.prose(20, 40, "p")
                + "</section><section><title><p>Two</p></title>" + ReaderTest.prose(10, 40, "p") + "<section><title><p>Two A</p></title>"
                + "<p>The tolvenfjord froze.</p>" + ReaderTest.prose(10, 40, "p") + "</section></section></body></FictionBook>\n");
        // Reset before the activity is built, so the activity gets a new store.
        ProviderConfigStore.instance = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        Host.open(activity, "lanterns.fb2");
        reader = activity.bookReader;
        widget = reader.bookWidget;
    }

    /** Shows the reader's toolbar, as a tap in the page's middle does, and taps its tool. */
    void tool(int id) throws Exception {
        // A middle tap toggles the toolbar, so tapping when it is already up would hide it. The
        // check keeps it shown.
        if (reader.toolbar.getVisibility() != View.VISIBLE) {
            ReaderTest.tap(widget, 0.5f);
        }
        tap(reader.findViewById(id));
    }

    /** Opens the book panel on a tab: 0 contents, 1 bookmarks, 2 quotes. */
    <T extends View> T tab(int tab, int list) throws Exception {
        // The panel is always opened from the contents button and then switched to the wanted tab.
        // The list id passed in must belong to that tab.
        tool(R.id.tv_book_contents);
        tap(activity.bookDetails.tabLayout.getTabAt(tab).view);
        return activity.bookDetails.findViewById(list);
    }

    static void tap(View view) throws Exception {
        view.performClick();
        Host.settle();
    }

    /** Chooses an item of the shown row's menu, tapping it in the popup that the row's button opens. */
    static void choose(View row, int button, int item) throws Exception {
        tap(row.findViewById(button));
        // The popup is drawn in a window of its own, so it is looked for among all global windows,
        // newest last.
        ListView menu = shownMenu(WindowInspector.getGlobalWindowViews());
        for (int i = 0; i < menu.getCount(); i++) {
            // Items are matched by id, not position, so the menu's order does not affect which
            // item is clicked.
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == item) {
                menu.performItemClick(null, i, i);
            }
        }
        Host.settle();
    }

    /** The list of the popup menu shown last, in the newest of these windows. */
    static ListView shownMenu(List<View> views) {
        // Follows the last view at each level down until it reaches a ListView. A view that is not
        // a group gives an empty child list, and get then throws.
        View view = views.get(views.size() - 1);
        if (view instanceof ListView) {
            return (ListView) view;
        }
        List<View> children = new ArrayList<>();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            children.add(((ViewGroup) view).getChildAt(i));
        }
        return shownMenu(children);
    }

    /** Types into the open dialog's field and presses its first button. */
    static void answer(int field, String text) throws Exception {
        // Latest dialog shown. android.R.id.button1 is the dialog's positive button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(field)).setText(text);
        tap(dialog.findViewById(android.R.id.button1));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Reads only the rows attached to the list, which are the ones laid out, not every item of its
     * adapter.
     */
    static List<String> texts(ViewGroup list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i), id));
        }
        return texts;
    }

    @Test
    public void contentsGoToTheTappedChapterAndMarkTheCurrentOne() throws Exception {
        ListView list = tab(0, R.id.lv_details_toc);
        assertEquals(View.VISIBLE, activity.bookDetails.getVisibility());
        assertEquals(List.of("One", "Two", "Two A"), texts(list, R.id.tv_toc_title));
        // Two A is a subsection, so its title is padded further in than Two's.
        assertTrue(list.getChildAt(2).findViewById(R.id.tv_toc_title).getPaddingStart() > list.getChildAt(1).findViewById(R.id.tv_toc_title).getPaddingStart());
        int marked = activity.getColor(R.color.selected_item);
        // The current chapter's row has a ColorDrawable in selected_item, and rows that are not
        // current have no background, as shown after the jump.
        assertEquals(marked, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
        // Two's page number is more than 3 because One's 20 paragraphs of 40 words fill several
        // pages first.
        int page = Integer.parseInt(text(list.getChildAt(1), R.id.tv_toc_page));
        assertTrue(page > 3);

        // Clicking row 1 goes to Two's page and closes the panel.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Host.settle();
        assertEquals(View.GONE, activity.bookDetails.getVisibility());
        assertEquals(page, ReaderTest.page(reader));
        list = tab(0, R.id.lv_details_toc);
        assertNull(list.getChildAt(0).getBackground());
        assertEquals(marked, ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());

        // Back closes the panel before the reader; a book without a reading position marks no entry.
        activity.onBackPressed();
        // Back with the panel open closes only the panel. The reader stays visible.
        assertEquals(View.GONE, activity.bookDetails.getVisibility());
        assertEquals(View.VISIBLE, reader.getVisibility());
        TocFile toc = reader.getToc();
        // The book's own contents and map are passed again, but with -1 for both trailing
        // arguments. The missing position is then the only reason left for no row to be marked.
        activity.bookDetails.setBook("", null, new TocFile(toc.getToc(), null, "", toc.getMap()), -1, -1);
        activity.bookDetails.setVisibility(View.VISIBLE);
        Host.animate();
        list = activity.bookDetails.findViewById(R.id.lv_details_toc);
        assertNull(list.getChildAt(1).getBackground());
    }

    @Test
    public void bookmarksAreAddedListedGoneToRenamedAndDeleted() throws Exception {
        // Two forward taps reach page 3, where the bookmark is added.
        ReaderTest.tap(widget, 0.9f);
        ReaderTest.tap(widget, 0.9f);
        tool(R.id.btn_book_add_bookmark);
        assertEquals(View.VISIBLE, reader.bookmarkIcon.getVisibility());
        // The middle tap hides the toolbar, and the forward tap then goes to page 4, which has no
        // bookmark, so the ribbon hides.
        ReaderTest.tap(widget, 0.5f);
        ReaderTest.tap(widget, 0.9f);
        assertEquals(View.GONE, reader.bookmarkIcon.getVisibility());

        ViewGroup list = tab(1, R.id.rv_details_bookmarks);
        // One bookmark, on page 3, with a default name numbered from 1.
        assertEquals(List.of("3"), texts(list, R.id.tv_bookmark_page));
        assertEquals("Bookmark 1", text(list.getChildAt(0), R.id.tv_bookmark_name));
        // Tapping the row returns to page 3, and the ribbon shows again there.
        tap(list.getChildAt(0).findViewById(R.id.bookmark_layout));
        assertEquals(View.GONE, activity.bookDetails.getVisibility());
        assertEquals(3, ReaderTest.page(reader));
        assertEquals(View.VISIBLE, reader.bookmarkIcon.getVisibility());

        list = tab(1, R.id.rv_details_bookmarks);
        choose(list.getChildAt(0), R.id.iv_bookmark_menu, R.id.menu_bookmark_edit);
        // The rename is saved into the first book's first bookmark as well as shown in the row.
        answer(R.id.et_bookmark_name, "Harbor");
        assertEquals("Harbor", text(list.getChildAt(0), R.id.tv_bookmark_name));
        assertEquals("Harbor", PreferenceStore.getInstance().getBookmarks().get(0).getBookmarkList().get(0).getBookmarkName());
        choose(list.getChildAt(0), R.id.iv_bookmark_menu, R.id.menu_bookmark_delete);
        // Deleting the only bookmark hides the list, shows the placeholder, and removes the ribbon
        // from page 3.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, activity.bookDetails.findViewById(R.id.tv_details_bookmark_placeholder).getVisibility());
        assertEquals(List.of(), PreferenceStore.getInstance().getBookmarks().get(0).getBookmarkList());
        assertEquals(View.GONE, reader.bookmarkIcon.getVisibility());
    }

    @Test
    public void aSelectionIsKeptAsAQuoteThatIsNotedCopiedSharedAndDeleted() throws Exception {
        Host.select(widget, 100, 300, 300, 400);
        SelectedText selected = widget.getSelectedTextData();
        // The drag spans two paragraphs, so the text holds the first one's closing period followed
        // by a newline.
        assertEquals(1, selected.end.getParagraph() - selected.start.getParagraph());
        assertTrue(selected.getText().contains(".\n"));
        View panel = reader.findViewById(R.id.navigationButtons);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The first button of the panel keeps the selection as a quote, clears it and hides the
        // panel.
        tap(panel.findViewById(R.id.firstButton));
        assertNull(widget.getSelectedTextData());
        assertEquals(View.GONE, panel.getVisibility());
        String quote = PreferenceStore.getInstance().getBookQuotes().get(0).getQuotes().get(0).getQuote();
        assertEquals(selected.getText(), quote);

        ViewGroup list = tab(2, R.id.rv_details_quote);
        assertEquals(quote, text(list.getChildAt(0), R.id.tv_book_quote_text));
        // A tapped quote is found in the book.
        tap(list.getChildAt(0).findViewById(R.id.quote_layout));
        assertEquals(View.GONE, activity.bookDetails.getVisibility());
        // Finding the quote selects only its first line, the text before the first newline.
        assertEquals(quote.split("\n")[0], widget.getSelectedText());

        list = tab(2, R.id.rv_details_quote);
        View row = list.getChildAt(0);
        tap(row.findViewById(R.id.iv_book_quote_menu));
        ListView menu = shownMenu(WindowInspector.getGlobalWindowViews());
        // Add note is picked by position 2 here, so its title is checked first to make sure the
        // position is right.
        assertEquals(activity.getString(R.string.add_note), ((MenuItem) menu.getItemAtPosition(2)).getTitle().toString());
        menu.performItemClick(null, 2, 2);
        // The note is shown in the row, its note area becomes visible, and it is saved on the
        // stored quote.
        answer(R.id.et_quote_note, "Windy");
        assertEquals("Windy", text(row, R.id.tv_book_quote_note));
        assertEquals(View.VISIBLE, row.findViewById(R.id.quote_note).getVisibility());
        assertEquals("Windy", PreferenceStore.getInstance().getBookQuotes().get(0).getQuotes().get(0).getNote());
        choose(row, R.id.iv_book_quote_menu, R.id.menu_quote_copy);
        assertEquals(quote, ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        choose(row, R.id.iv_book_quote_menu, R.id.menu_quote_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share starts a chooser. Its wrapped intent's text is the title, the author, a blank
        // line, then the quote.
        assertEquals("Copper Lanterns\nMara Lind\n\n" + quote, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        choose(row, R.id.iv_book_quote_menu, R.id.menu_quote_delete);
        // Deleting the only quote hides the list and empties the stored quotes for the book.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(List.of(), PreferenceStore.getInstance().getBookQuotes().get(0).getQuotes());
    }

    @Test
    public void searchShowsTheHitAndTheBooksQueriesNewestFirstToRunAgain() throws Exception {
        tool(R.id.et_book_search);
        activity.bookSearchField.requestFocus();
        assertEquals(View.VISIBLE, activity.bookSearchHistory.getVisibility());
        // Before any query the history shows only its placeholder, with no clear button.
        assertEquals(View.VISIBLE, activity.bookSearchHistory.placeholderView.getVisibility());
        assertEquals(View.GONE, activity.clearBookHistoryButton.getVisibility());
        for (String query : new String[]{"tolvenfjord", "garden"}) {
            activity.bookSearchField.setText(query);
            // The search action runs each query in turn. Searching garden second leaves its hit
            // selected and hides the history.
            activity.bookSearchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            Host.settle();
        }
        assertEquals(View.GONE, activity.bookSearchHistory.getVisibility());
        assertEquals("garden", widget.getSelectedText());

        activity.bookSearchField.requestFocus();
        ViewGroup list = activity.bookSearchHistory.historyList;
        Host.settle();
        // History lists the book's queries newest first.
        assertEquals(List.of("garden", "tolvenfjord"), texts(list, R.id.tv_search_history));
        assertEquals(View.VISIBLE, activity.clearBookHistoryButton.getVisibility());
        // Tapping an older query puts it back in the field and runs it again.
        tap(list.getChildAt(1).findViewById(R.id.item_layout));
        assertEquals("tolvenfjord", widget.getSelectedText());
        assertEquals("tolvenfjord", activity.bookSearchField.getText().toString());
        // tolvenfjord is only in Two A, so the hit's page must equal the page the contents list
        // gives for entry 2.
        assertEquals(Integer.parseInt(text(this.<ListView>tab(0, R.id.lv_details_toc).getChildAt(2), R.id.tv_toc_page)), ReaderTest.page(reader));

        activity.onBackPressed();
        activity.bookSearchField.requestFocus();
        // Clearing empties the history, so its placeholder shows again.
        tap(activity.clearBookHistoryButton);
        assertEquals(View.VISIBLE, activity.bookSearchHistory.placeholderView.getVisibility());
    }

    @Test
    public void appearanceChoicesChangeThePagesAndAreShownWhenTheMenuOpensAgain() throws Exception {
        // The same BaseStyle object is read after the menu acts, so its values show the changes
        // made.
        BaseStyle style = widget.getBaseStyle();
        int size = style.fontSize.getValue();
        int spacing = style.lineSpacing.getValue();
        int pages = widget.getPagePosition().total;
        tool(R.id.tv_book_settings);
        BookReaderMenu menu = activity.bookReaderMenu;
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(String.valueOf(size), menu.fontSizeText.getText().toString());

        // One step up adds 2 to the font size, updates the menu's label and adds pages.
        tap(menu.findViewById(R.id.iv_book_font_size_increase));
        assertEquals(size + 2, (int) style.fontSize.getValue());
        assertEquals(String.valueOf(size + 2), menu.fontSizeText.getText().toString());
        assertTrue(widget.getPagePosition().total > pages);
        // The colour profile row stays INVISIBLE until the background button is tapped.
        assertEquals(View.INVISIBLE, menu.colorProfileLayout.getVisibility());
        // One step down takes 1 from line spacing, and its label follows.
        tap(menu.findViewById(R.id.iv_book_line_space_decrease));
        assertEquals(spacing - 1, (int) style.lineSpacing.getValue());
        assertEquals(String.valueOf(spacing - 1), menu.lineSpaceText.getText().toString());
        tap(menu.findViewById(R.id.book_reader_background));
        assertEquals(View.VISIBLE, menu.colorProfileLayout.getVisibility());

        // Choices from the dropdowns (Robolectric's spinner reports them at once) and the margins switch.
        menu.fontFamilySpinner.setSelection(1);
        // Positions 1, 4 and 3 choose the second font family, the sepia profile and alignment 3.
        // The alignment keeps the position number itself.
        menu.colorProfileSpinner.setSelection(4);
        menu.textAlignSpinner.setSelection(3);
        tap(menu.pageMarginsSwitch);
        assertEquals("Merriweather", style.fontFamily.getValue());
        assertEquals("sepia", ColorProfile.current(activity).getValue());
        assertEquals(3, (int) style.alignment.getValue());
        // The margins switch sets the left margin to BookFormats.PAGE_MARGIN.
        assertEquals(BookFormats.PAGE_MARGIN, (int) LayoutSettings.get(activity).leftMargin.getValue());
        tap(menu.findViewById(R.id.book_reader_background));
        tap(menu.findViewById(R.id.book_reader_background));
        assertEquals(View.GONE, menu.getVisibility());

        tool(R.id.tv_book_settings);
        // Reopening reads the saved choices back into the spinners and the switch, and the colour
        // profile row is shown again.
        assertEquals(List.of(1, 4, 3), List.of(menu.fontFamilySpinner.getSelectedItemPosition(),
                menu.colorProfileSpinner.getSelectedItemPosition(), menu.textAlignSpinner.getSelectedItemPosition()));
        assertTrue(menu.pageMarginsSwitch.isChecked());
        assertEquals(View.VISIBLE, menu.colorProfileLayout.getVisibility());
    }
}
