/*
 * Checks the library list of MainActivity under Robolectric. Each test writes files into the
 * storage folder from Host.storage and then starts the activity, so the first scan already sees
 * them. Results are read back from the adapter's items as file names. After any later change the
 * test calls Host.settle before reading the list again. The rating card is the one item that is
 * not a BookFile, so it is counted under the name "rating".
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.storage.PreferenceStore;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.activity.MainActivity;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.BookFile;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    File storage;

    @Before
    public void setUp() throws Exception {
        storage = Host.storage();
    }

    /**
     * setup() takes the activity through its whole start lifecycle. Host.settle runs before the
     * activity is returned, so no test reads the list before the scan's results are in.
     */
    MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        return activity;
    }

    /** The file names the list holds, in order (the rating card as "rating"). */
    static List<String> shown(MainActivity activity) {
        // Keeps the adapter's order, so an index found here is also the row's position in
        // bookList, as the rating test relies on.
        List<String> names = new ArrayList<>();
        for (Object item : activity.adapter.items) {
            names.add(item instanceof BookFile ? ((BookFile) item).getFilename() : "rating");
        }
        return names;
    }

    @Test
    public void listsTheBooksOnStorage() throws Exception {
        Host.file(storage, "a.fb2", "x");
        Host.file(new File(storage, "Books/deep"), "b.epub", "x");
        Host.file(storage, "c.fb2.zip", "x");
        Host.file(storage, "D.PDF", "x");
        Host.file(storage, "photo.jpg", "x");
        Host.file(storage, "notes.fb2.bak", "x");

        // Six files are written and four must be listed. That means a name is kept by its ending,
        // so .jpg and .fb2.bak are dropped. Upper-case D.PDF still counts, so case is ignored. The
        // walk goes into nested folders, which is how Books/deep/b.epub is found.
        List<String> names = shown(start());

        assertEquals(4, names.size());
        assertTrue(names.containsAll(List.of("a.fb2", "b.epub", "c.fb2.zip", "D.PDF")));
    }

    @Test
    public void searchNarrowsTheListAndAnEmptySearchRestoresIt() throws Exception {
        Host.file(storage, "Moby Dick.epub", "x");
        Host.file(storage, "War and Peace.fb2", "x");
        Host.file(storage, "dickens.txt", "x");
        MainActivity activity = start();

        // "DICK" matches "Moby Dick.epub" and "dickens.txt" but not "War and Peace.fb2". The match
        // is inside the name and ignores case.
        activity.searchField.setText("DICK");
        Host.settle();
        List<String> found = shown(activity);
        assertEquals(2, found.size());
        assertTrue(found.containsAll(List.of("Moby Dick.epub", "dickens.txt")));

        activity.searchField.setText("");
        Host.settle();
        assertEquals(3, shown(activity).size());
    }

    @Test
    public void ratingCardShowsAfterFiveReadsAndGoesWhenAnswered() throws Exception {
        // Six books let the card sit strictly between two book rows, which the assertion on its
        // index requires.
        for (int i = 0; i < 6; i++) {
            Host.file(storage, "book" + i + ".txt", "x");
        }
        MainActivity activity = start();
        assertFalse(shown(activity).contains("rating"));

        // Five open-and-back rounds on one book make up the five reads. The card appears only
        // after the rescan that follows.
        for (int i = 0; i < 5; i++) {
            Host.open(activity, "book0.txt");
            activity.onBackPressed();
        }
        activity.scanBooks();
        Host.settle();
        List<String> names = shown(activity);
        int card = names.indexOf("rating");
        assertTrue(card > 0 && card < names.size() - 1);

        View rating = Host.row(activity.bookList, card);
        // Two "no" answers remove the card at once and store SHOW_RATING_APP as false. The rescan
        // after that shows the stored flag keeps the card away.
        rating.findViewById(R.id.btn_rating_question_no).performClick();
        rating.findViewById(R.id.btn_rating_feedback_no).performClick();
        assertFalse(shown(activity).contains("rating"));
        assertFalse(PreferenceStore.getInstance().getBoolean("SHOW_RATING_APP", true));

        activity.scanBooks();
        Host.settle();
        assertFalse(shown(activity).contains("rating"));
    }
}
