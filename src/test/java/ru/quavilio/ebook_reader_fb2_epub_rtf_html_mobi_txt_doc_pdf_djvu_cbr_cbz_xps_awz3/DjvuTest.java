/*
 * Robolectric UI tests that drive the DjVu reader the way a user does, starting from
 * MainActivity's library. For every test, setUp builds a fresh two-page book by running the
 * djvulibre command-line tools, so cjb2, djvm and djvused must be runnable from the test process.
 * open() launches the activity and taps the first library card, and only after that may a test use
 * viewer. Results are read back through the pager's current item, the bitmap of the shown page,
 * label texts and values in PreferenceStore, using page(), swipe() and text() as shared helpers.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.files.TextSearchTask;
import app.storage.PreferenceStore;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.activity.MainActivity;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.CustomPhotoView;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.DjvuViewer;

/** The DjVu reader, run from the library as a user runs it, on books made with djvulibre's own tools. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DjvuTest {

    File storage;
    File book;
    MainActivity activity;
    DjvuViewer viewer;

    @Before
    public void setUp() throws Exception {
        storage = Host.storage();
        // Page 1 has a black bar at the top and the words "Hello" and "yellow"; page 2 "Привет" and "hello".
        book = new File(storage, "book.djvu");
        // Text layers are djvused s-expressions: each zone gives its type, a box of four page
        // coordinates, then its children or a quoted string. Page 1 has two words inside a line,
        // and page 2 has two bare words.
        djvu(storage, "1", "(page 0 0 60 80 (line 5 60 55 75 (word 5 60 25 75 \"Hello\") (word 30 60 55 75 \"yellow\")))");
        djvu(storage, "2", "(page 0 0 60 80 (word 5 20 30 35 \"Привет\") (word 35 20 55 35 \"hello\"))");
        // djvm -c bundles the single-page files in argument order, so 1.djvu becomes page index 0
        // and 2.djvu index 1. The single files are deleted afterwards so that storage holds only
        // the bundle, which open() then taps as the first card.
        run("djvm", "-c", book.getPath(), storage + "/1.djvu", storage + "/2.djvu");
        new File(storage, "1.djvu").delete();
        new File(storage, "2.djvu").delete();
    }

    /** One 60 x 80 page with a bar across its top, and the given text layer. */
    static void djvu(File dir, String name, String text) throws Exception {
        // Plain PBM: the P1 magic, the width and height, then one row of 0/1 digits per line,
        // where 1 is black.
        StringBuilder pbm = new StringBuilder("P1\n60 80\n");
        for (int y = 0; y < 80; y++) {
            // Rows 0 to 9 of the 80 are black, so the bar covers the top eighth of the page.
            pbm.append((y < 10 ? "1" : "0").repeat(60)).append('\n');
        }
        Files.writeString(new File(dir, name + ".pbm").toPath(), pbm);
        Files.writeString(new File(dir, name + ".txt").toPath(), text);
        run("cjb2", dir + "/" + name + ".pbm", dir + "/" + name + ".djvu");
        // djvused selects page 1 of the new file, sets its hidden text from the .txt file, and
        // saves in place with -s.
        run("djvused", dir + "/" + name + ".djvu", "-e", "select 1; set-txt " + dir + "/" + name + ".txt", "-s");
        new File(dir, name + ".pbm").delete();
        new File(dir, name + ".txt").delete();
    }

    static void run(String... command) throws Exception {
        // A non-zero exit code fails the test here. A tool that cannot be found makes start()
        // throw instead.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /** Starts the app and taps the book in the library. */
    void open() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        activity.bookList.getChildAt(0).findViewById(R.id.card_layout).performClick();
        Host.settle();
        viewer = activity.djvuViewer;
    }

    /** The page the pager shows: the row of its inner list at the current item. */
    CustomPhotoView page() {
        RecyclerView pages = (RecyclerView) viewer.pager.getChildAt(0);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // callers settle or animate before calling this.
        return pages.findViewHolderForAdapterPosition(viewer.pager.getCurrentItem()).itemView.findViewById(R.id.pager_image);
    }

    /** A quick drag from (150, 60) by (dx, dy), in two moves, and a second for the fling to end. */
    void swipe(View view, float dx, float dy) throws Exception {
        // All four events share one down time. The moves at +10 and +20 ms cover a 200-pixel drag
        // at 10 pixels per millisecond, and the up event at the same time as the last move keeps
        // that speed.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 60, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150 + dx / 2, 60 + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150 + dx, 60 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 150 + dx, 60 + dy, 0));
        Host.animate();
    }

    String text(int id) {
        return ((TextView) viewer.findViewById(id)).getText().toString();
    }

    @Test
    public void opensAtTheLastPageReadShowsItAndPagesBySwipe() throws Exception {
        // Stored before open(), so the book opens at page index 1, the second page, when its card
        // is tapped.
        PreferenceStore.getInstance().putString("LAST_OPEN_FILEPATH", book.getPath());
        PreferenceStore.getInstance().putInt("LAST_OPEN_PAGE", 1);
        open();

        assertEquals(View.GONE, activity.libraryLayout.getVisibility());
        assertEquals(1, viewer.pager.getCurrentItem());
        Bitmap bitmap = ((BitmapDrawable) page().getDrawable()).getBitmap();
        assertEquals(2 * MainActivity.screenWidth, bitmap.getWidth());
        // Row 2 of the bitmap lies inside the black bar scaled up from the top ten PBM rows, and
        // the row two pixels above the bottom lies in the white part. Together the two pixels show
        // the page was actually rendered.
        assertEquals(0xFF000000, bitmap.getPixel(bitmap.getWidth() / 2, 2));
        assertEquals(0xFFFFFFFF, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() - 2));

        // In the default scroll mode a downward drag (dy +200) goes to the previous page, and the
        // new index is saved at once as LAST_OPEN_PAGE.
        swipe(viewer.pager, 0, 200);
        assertEquals(0, viewer.pager.getCurrentItem());
        assertEquals(0, PreferenceStore.getInstance().getInt("LAST_OPEN_PAGE", -1));
        swipe(viewer.pager, 0, -200);
        assertEquals(1, viewer.pager.getCurrentItem());

        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.libraryLayout.getVisibility());
        assertNull(viewer.getDoc());
    }

    @Test
    public void previewsShowEachPageAndATapGoesThere() throws Exception {
        open();
        page().performClick();
        Host.settle();
        assertEquals(View.VISIBLE, viewer.previewsLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.djvuToolbar.getVisibility());

        RecyclerView previews = viewer.previewList;
        assertEquals(2, previews.getChildCount());
        ImageView second = previews.getChildAt(1).findViewById(R.id.iv_preview);
        assertNotNull(second.getDrawable());
        second.performClick();
        Host.settle();
        assertEquals(1, viewer.pager.getCurrentItem());
        // The label counts pages from 1, while the pager counts from 0.
        assertEquals("2/2", text(R.id.tv_djvu_current_page));
        // Only the selected preview row has a background.
        assertNotNull(previews.getChildAt(1).getBackground());
        assertNull(previews.getChildAt(0).getBackground());

        // A fling back over the strip moves the seek bar one page back, ahead of the pager.
        swipe(previews, 100, 0);
        assertEquals("1/2", text(R.id.tv_djvu_current_page));
        assertEquals(1, viewer.pager.getCurrentItem());
    }

    @Test
    public void goesToTheTypedPageAndReportsOneOutOfRange() throws Exception {
        open();
        page().performClick();
        // Tapping the page label opens a dialog for a page number; the latest dialog is the one
        // just shown.
        viewer.findViewById(R.id.tv_djvu_current_page).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_page)).setText("2");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(1, viewer.pager.getCurrentItem());

        viewer.findViewById(R.id.tv_djvu_current_page).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_page)).setText("3");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(1, viewer.pager.getCurrentItem());
        // 3 is one past the page count of 2, so the input is refused rather than clamped and the
        // pager keeps item 1.
        assertEquals(activity.getString(R.string.error_page_out_of_range), ShadowToast.getTextOfLatestToast());
    }

    void search(String query) throws Exception {
        activity.djvuSearchField.requestFocus();
        activity.djvuSearchField.setText(query);
        // The query is submitted through the IME search action, as the keyboard's search key would
        // do it.
        activity.djvuSearchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.settle();
    }

    @Test
    public void searchStepsThroughTheHitsAndKeepsAHistoryPerBook() throws Exception {
        open();
        page().performClick();
        search("ELLO");
        // Matching ignores case: ELLO is found in Hello and yellow on the first page and in hello
        // on the second, three hits in all.
        assertEquals("1 of 3", text(R.id.tv_search_progress));
        assertEquals(0, viewer.pager.getCurrentItem());
        // The shown page carries one rectangle per hit on that page, two here, and its first
        // rectangle is the selection.
        assertEquals(2, page().searchPage.getRect().size());
        assertEquals(page().searchPage.getRect().get(0), page().selectionRect);
        viewer.findViewById(R.id.iv_search_next).performClick();
        viewer.findViewById(R.id.iv_search_next).performClick();
        Host.settle();
        assertEquals("3 of 3", text(R.id.tv_search_progress));
        assertEquals(1, viewer.pager.getCurrentItem());
        // Next on the last hit does not wrap round to the first hit.
        viewer.findViewById(R.id.iv_search_next).performClick();
        assertEquals("3 of 3", text(R.id.tv_search_progress));
        // Previous from hit 3 goes back to hit 2, which is on the first page, so the pager turns
        // back to item 0.
        viewer.findViewById(R.id.iv_search_prev).performClick();
        Host.settle();
        assertEquals("2 of 3", text(R.id.tv_search_progress));
        assertEquals(0, viewer.pager.getCurrentItem());

        viewer.findViewById(R.id.iv_search_clear).performClick();
        // Case folding also covers Cyrillic: the lower-case query finds the capitalised word, the
        // single hit, on item 1.
        search("привет");
        assertEquals("1 of 1", text(R.id.tv_search_progress));
        assertEquals(1, viewer.pager.getCurrentItem());

        // A new start of the app shows this book's queries, the last first; a row runs its query again.
        viewer.findViewById(R.id.iv_search_clear).performClick();
        Host.settle();
        // Reopening builds a new activity, so the history shown next comes from stored data.
        activity.onBackPressed();
        open();
        page().performClick();
        activity.djvuSearchField.requestFocus();
        Host.settle();
        RecyclerView history = viewer.searchHistoryView.recyclerView;
        assertEquals(View.VISIBLE, history.getVisibility());
        // There is one row per query of this book, newest first, so row 1 holds the older query,
        // ELLO.
        assertEquals(2, history.getChildCount());
        TextView row = history.getChildAt(1).findViewById(R.id.tv_search_history);
        assertEquals("ELLO", row.getText().toString());
        history.getChildAt(1).performClick();
        Host.settle();
        assertEquals(View.GONE, viewer.searchHistoryView.getVisibility());
        assertEquals("1 of 3", text(R.id.tv_search_progress));

        activity.djvuSearchField.requestFocus();
        activity.findViewById(R.id.tv_djvu_clear_history).performClick();
        assertEquals(View.VISIBLE, viewer.searchHistoryView.placeholder.getVisibility());
    }

    @Test
    public void aSearchEndsWhenTheReaderClosesAndWithNoDocument() throws Exception {
        open();
        viewer.startSearch("hello", false);
        // The task is taken before closing, because closing sets viewer.searchTask to null.
        TextSearchTask running = viewer.searchTask;
        activity.onBackPressed();
        // Closing the reader ends the search on both sides: the viewer drops the task, and the
        // task drops its listener and the reference held in libreRef.
        assertNull(viewer.searchTask);
        assertNull(running.listener);
        assertNull(running.libreRef.get());
        Host.settle();

        // With no document open, a new search starts no task.
        viewer.startSearch("hello", false);
        Host.settle();
        assertNull(viewer.searchTask);
    }

    @Test
    public void settingsTurnTheScrollAxisAndNightInvertsThePages() throws Exception {
        open();
        page().performClick();
        activity.findViewById(R.id.tv_djvu_settings).performClick();
        activity.settingsMenu.settingsView.performClick();
        // Item 1 of the scroll spinner switches the pager to sideways paging.
        activity.settingsMenu.scrollOrientationSpinner.setSelection(1);
        Host.settle();
        assertEquals(1, PreferenceStore.getInstance().getInt("DJVU_READER_SCROLL_TYPE", 0));
        // After the switch a vertical drag no longer turns the page, while a leftward drag moves
        // to the next page.
        swipe(viewer.pager, 0, -200);
        assertEquals(0, viewer.pager.getCurrentItem());
        swipe(viewer.pager, -200, 0);
        assertEquals(1, viewer.pager.getCurrentItem());

        assertNull(page().getColorFilter());
        // Night mode adds a colour filter to the page views and keeps the current item.
        activity.settingsMenu.colorProfileSpinner.setSelection(1);
        Host.settle();
        assertTrue(PreferenceStore.getInstance().getBoolean("NIGHT_MODE", false));
        assertEquals(1, viewer.pager.getCurrentItem());
        assertNotNull(page().getColorFilter());

        activity.findViewById(R.id.readerSettingsMenuBackground).performClick();
        assertEquals(View.GONE, activity.settingsMenu.getVisibility());
    }

    @Test
    public void theBookmarkButtonSavesThePage() throws Exception {
        open();
        page().performClick();
        viewer.bookmarkButton.performClick();
        assertEquals(View.VISIBLE, viewer.bookmarkIcon.getVisibility());
        swipe(viewer.pager, 0, -200);
        assertEquals(View.GONE, viewer.bookmarkIcon.getVisibility());
        swipe(viewer.pager, 0, 200);
        assertEquals(View.VISIBLE, viewer.bookmarkIcon.getVisibility());
        // Each saved entry is the page index, then ###, then the file name.
        assertEquals("[0###book.djvu]", PreferenceStore.getInstance().getStringSet("SAVED_FILE_LIST").toString());
    }
}
