/*
 * Runs the text reader end to end on books the tests write: plain .txt files built by prose and
 * FB2 files built by fb2. Each book is opened from the library into BookReader, whose TextWidget
 * reports the page through getPagePosition and the exact place through mainPage. The tests turn
 * pages by tapping parts of the width and jump with onPageSelected. They also go back to the
 * library and reopen, or recreate the activity, then compare the place found with the place left.
 * The fixed 400 by 700 dp screen and native graphics give real text measuring, so page numbers in
 * the asserts depend on that size.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.net.Uri;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.zenvovel.text.widget.TextWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.config.ProviderConfigStore;
import app.storage.PreferenceStore;
import app.textcache.Position;
import reader.core.text.region.WordElement;
import reader.core.text.view.TextHit;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.activity.MainActivity;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.BookReader;

/** Text books in BookReader: opened from the library, paged, jumped in, reopened at the place left. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class ReaderTest {

    File storage;

    @Before
    public void setUp() throws Exception {
        storage = Host.storage();
        // A null static instance makes the next getInstance build a new store instead of reusing
        // one left by an earlier test.
        ProviderConfigStore.instance = null;
    }

    /** Paragraphs of made-up words, each paragraph count words long. */
    static String prose(int paragraphs, int count, String separator) {
        // The index (p * 7 + w * 3) % 10 shifts the word order per paragraph. Paragraph 0 runs
        // river, quiet, wind, garden, and paragraph 1 starts at index 7, paper. The last word of
        // each paragraph takes a period instead of a space.
        String[] words = {"river", "stone", "lantern", "quiet", "harbor", "morning", "wind", "paper", "window", "garden"};
        StringBuilder text = new StringBuilder();
        for (int p = 0; p < paragraphs; p++) {
            // An empty separator gives one plain line per paragraph, for .txt. Any other value
            // adds <p> tags for FB2, and its text is never used.
            text.append(separator.isEmpty() ? "" : "<p>");
            for (int w = 0; w < count; w++) {
                text.append(words[(p * 7 + w * 3) % words.length]).append(w + 1 < count ? " " : ".");
            }
            text.append(separator.isEmpty() ? "\n" : "</p>\n");
        }
        return text.toString();
    }

    static String fb2(String note) {
        // The book has two titled sections of 30 paragraphs of 40 words each, plus a notes body
        // with section n1. The note argument is spliced into the first paragraph right after "The
        // kettle sang", so links and words passed in appear on page 1.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\" xmlns:l=\"http://www.w3.org/1999/xlink\">"
                + "<description><title-info><author><first-name>Mara</first-name><last-name>Lind</last-name></author>"
                + "<book-title>Copper Lanterns</book-title><lang>en</lang></title-info></description>\n<body>"
                + "<section><title><p>Chapter One</p></title><p>The kettle sang" + note + " once more.</p>" + prose(30, 40, "p") + "</section>"
                + "<section><title><p>Chapter Two</p></title>" + prose(30, 40, "p") + "</section></body>"
                + "<body name=\"notes\"><section id=\"n1\"><title><p>1</p></title><p>A kettle of copper.</p></section></body></FictionBook>\n";
    }

    MainActivity open(String name, String text) throws Exception {
        Host.file(storage, name, text);
        // A fresh activity is built after the file is written, so the library scan finds it before
        // Host.open looks it up by name.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        Host.open(activity, name);
        return activity;
    }

    /** Taps the page at that part of its width, halfway down. */
    static void tap(TextWidget widget, float across) throws Exception {
        // across is a fraction of the width. The taps use 0.9 to go forward, 0.1 to go back and
        // 0.5 for the toolbar.
        Host.tapPage(widget, widget.getWidth() * across, widget.getHeight() / 2f);
    }

    /** The words laid out on the page shown, found by touching it all over. */
    static List<WordElement> words(TextWidget widget) {
        // Probes every 3 px across and 4 px down. The LinkedHashSet drops repeated hits on one
        // word and keeps first-seen order, top line first.
        Set<WordElement> found = new LinkedHashSet<>();
        for (int y = 0; y < widget.getHeight(); y += 4) {
            for (int x = 0; x < widget.getWidth(); x += 3) {
                TextHit hit = widget.getElementAt(new Point(x, y));
                if (hit != null && hit.element instanceof WordElement) {
                    found.add((WordElement) hit.element);
                }
            }
        }
        return new ArrayList<>(found);
    }

    static int page(BookReader reader) {
        // Pages are numbered from 1.
        return reader.bookWidget.getPagePosition().page;
    }

    @Test
    public void opensAtTheStartAndTurnsPagesByTaps() throws Exception {
        BookReader reader = open("walk.txt", prose(60, 50, "")).bookReader;
        TextWidget widget = reader.bookWidget;

        assertEquals(View.VISIBLE, reader.getVisibility());
        // A fresh book opens on page 1 with paragraph 0 at the top.
        assertEquals(1, page(reader));
        assertTrue(widget.getPagePosition().total > 5);
        assertEquals(0, widget.mainPage.getPosition().getParagraph());

        // Two forward taps take page 1 to 3 and a back tap returns to 2. The middle taps only show
        // and hide the toolbar and leave the page at 2.
        tap(widget, 0.9f);
        tap(widget, 0.9f);
        assertEquals(3, page(reader));
        tap(widget, 0.1f);
        assertEquals(2, page(reader));
        tap(widget, 0.5f);
        assertEquals(View.VISIBLE, reader.toolbar.getVisibility());
        assertEquals("walk.txt", reader.bookNameView.getText().toString());
        tap(widget, 0.5f);
        assertEquals(View.GONE, reader.toolbar.getVisibility());
        assertEquals(2, page(reader));
    }

    @Test
    public void showsTitleAuthorAndChapterAndJumpsToAPage() throws Exception {
        MainActivity activity = open("lanterns.fb2", fb2("<a l:href=\"#n1\" type=\"note\">1</a>"));
        BookReader reader = activity.bookReader;
        int total = reader.bookWidget.getPagePosition().total;

        // onPageSelected takes a zero-based index, so 2 shows page 3. total is one past the last
        // index, so it is refused with a toast and the page stays 3.
        activity.onPageSelected(2);
        assertEquals(3, page(reader));
        activity.onPageSelected(total);
        assertEquals(3, page(reader));
        assertEquals(activity.getString(R.string.error_page_out_of_range), ShadowToast.getTextOfLatestToast());
        reader.nextPage();
        assertEquals(4, page(reader));
        reader.previousPage();
        assertEquals(3, page(reader));

        // The toolbar shows the FB2 title and author, and the title of the section the page is in.
        tap(reader.bookWidget, 0.5f);
        assertEquals("Copper Lanterns", reader.bookNameView.getText().toString());
        assertEquals("Mara Lind", reader.authorView.getText().toString());
        assertEquals("Chapter One", reader.contentView.getText().toString());
        // Index total - 1 is the last page, which lies in Chapter Two.
        activity.onPageSelected(total - 1);
        Host.settle();
        assertEquals("Chapter Two", reader.contentView.getText().toString());
    }

    @Test
    public void reopensAtThePlaceLeft() throws Exception {
        MainActivity activity = open("walk.txt", prose(60, 50, ""));
        tap(activity.bookReader.bookWidget, 0.9f);
        tap(activity.bookReader.bookWidget, 0.9f);
        // The exact place is kept, not just the page number, so the reopen can be checked to the
        // word.
        Position left = activity.bookReader.bookWidget.mainPage.getPosition();

        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.libraryLayout.getVisibility());
        // A brand-new activity holds nothing from the first one, so the place it opens at must
        // come from what was stored when back was pressed.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        Host.open(again, "walk.txt");

        assertEquals(3, page(again.bookReader));
        assertEquals(left, again.bookReader.bookWidget.mainPage.getPosition());
    }

    @Test
    public void keepsTheBookAndPlaceOverARestart() throws Exception {
        Host.file(storage, "walk.txt", prose(60, 50, ""));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle();
        Host.open(controller.get(), "walk.txt");
        tap(controller.get().bookReader.bookWidget, 0.9f);

        // recreate swaps in a new MainActivity under the same controller. Every read afterwards
        // goes through controller.get() rather than a saved reference.
        controller.recreate();
        Host.settle();

        assertEquals(View.VISIBLE, controller.get().bookReader.getVisibility());
        // The one forward tap before the restart left page 2, and the restart keeps both the open
        // reader and that page.
        assertEquals(2, page(controller.get().bookReader));
        // The reader's events reach the new activity: a bookmark added shows its ribbon.
        controller.get().bookReader.addBookmarkButton.performClick();
        assertEquals(View.VISIBLE, controller.get().bookReader.bookmarkIcon.getVisibility());
        tap(controller.get().bookReader.bookWidget, 0.9f);
        assertEquals(3, page(controller.get().bookReader));
    }

    /** The rules pages rest on: the place kept over a new layout, sections and breaks, the saved place read back. */
    @Test
    public void layoutKeepsThePlaceAndStartsSectionsOnNewPages() throws Exception {
        // One "a" plus "bcdefghij" twenty times makes 181 letters, far wider than one line.
        String longWord = "a" + "bcdefghij".repeat(20);
        // The note argument puts a web link, a note link "1" and the long word into the first
        // paragraph, in that order.
        MainActivity activity = open("lanterns.fb2", fb2("<a l:href=\"http://127.0.0.1/kettles\">kettles</a> <a l:href=\"#n1\" type=\"note\">1</a> " + longWord));
        BookReader reader = activity.bookReader;
        TextWidget widget = reader.bookWidget;

        // Chapter Two starts a page of its own.
        int chapterTwo = widget.getPageNumbers().entries.get(1).index;
        // entries.get(1) is the second contents entry, whose index is Chapter Two's first
        // paragraph. findPosition with true gives the page that starts there. The paragraph before
        // it ends on the page before, so no page holds both chapters.
        int page = widget.mainPage.findPosition(chapterTwo, true);
        widget.gotoPage(page);
        assertEquals(chapterTwo, widget.mainPage.getPosition().getParagraph());
        assertEquals(page - 1, widget.mainPage.findPosition(chapterTwo - 1, false));

        // A bigger font makes more pages and keeps the text shown at the top.
        widget.gotoPage(3);
        // Page 3's top place is taken before the font grows. After the relayout it must lie inside
        // the page then shown: at or after its start and before its end.
        Position shown = widget.mainPage.getPosition();
        int pages = widget.getPagePosition().total;
        reader.increaseFontSize();
        assertTrue(widget.getPagePosition().total > pages);
        assertTrue(widget.mainPage.getPosition().compareTo(shown) <= 0);
        assertTrue(widget.mainPage.getEndPosition().compareTo(shown) > 0);

        // A word wider than a line goes on over lines, whole; the words after it follow.
        widget.gotoPage(1);
        // The long word comes back as several WordElements that share its paragraph and word
        // numbers, one per line piece. Joining them in found order must give the word back
        // exactly.
        List<WordElement> words = words(widget);
        WordElement first = words.stream().filter(word -> word.text.startsWith("abc")).findFirst().get();
        StringBuilder pieces = new StringBuilder();
        WordElement note = null;
        // note ends as the last linked word found, and the note marker "1" follows the web link in
        // the text.
        for (WordElement word : words) {
            pieces.append(word.paragraph == first.paragraph && word.word == first.word ? word.text : "");
            note = word.link != null ? word : note;
        }
        assertEquals(longWord, pieces.toString());
        // "once" follows the long word in the paragraph, so finding it shows the text goes on
        // after the pieces.
        assertTrue(words.stream().anyMatch(word -> word.text.equals("once")));

        // A web link opens in the browser, and is no quote.
        WordElement web = words.stream().filter(word -> word.text.equals("kettles")).findFirst().get();
        // The tap goes to the centre of the word's laid-out rect, and the started intent is read
        // from the shadow activity.
        Host.tapPage(widget, web.rect.centerX(), web.rect.centerY());
        assertEquals(Uri.parse("http://127.0.0.1/kettles"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(PreferenceStore.getInstance().getBookQuotes().isEmpty());

        // A note link opens the note over the page; a tap on its text goes back.
        Host.tapPage(widget, note.rect.centerX(), note.rect.centerY());
        // The note is drawn as a page of its own in currentPage, while mainPage keeps the book's
        // place.
        assertNotEquals(widget.mainPage, widget.currentPage);
        WordElement noteWord = words(widget).get(0);
        // The first word found on the note page is tapped to return.
        Host.tapPage(widget, noteWord.rect.centerX(), noteWord.rect.centerY());
        assertEquals(widget.mainPage, widget.currentPage);

        // A saved place that cannot be read opens the book at its start.
        ProviderConfigStore.getInstance(activity).stringOption("book-position",
                String.valueOf(widget.getCurrentBookDescription().getId()), "").setValue("12;x;3");
        // The option written above is keyed by this book's description id, so the reopen reads it,
        // and its middle field "x" is not a number.
        activity.onBackPressed();
        Host.open(activity, "lanterns.fb2");
        assertEquals(1, page(reader));
    }
}
