/*
 * Robolectric tests with native graphics for the library screen's book card, rename, share, delete
 * with undo, format filter and hidden folders. Before each test, setUp resets storage, preferences
 * and the book-info repository. Each test writes small book files, starts MainActivity through
 * `start`, and drives it with `tap` and `openCard`, both of which settle the app after acting.
 * Assertions check the screen and also the files on disk, stored preferences and the file
 * provider's output. Clearing the repository and starting a second activity stands in for an app
 * restart, showing that marks survive it.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import app.ebook.util.AppUtils;
import app.storage.PreferenceStore;
import repository.BookInfoRepository;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.activity.MainActivity;

/** The library's per-book and list actions, run from the library screen as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryActionsTest {

    /**
     * Emptied and registered as external storage anew by Host.storage before each test.
     */
    File storage;

    @Before
    public void setUp() throws Exception {
        storage = Host.storage();
        // Clearing the repository singleton makes the next activity build it from what is stored,
        // not from an earlier test's memory.
        BookInfoRepository.instance = null;
    }

    MainActivity start() throws Exception {
        // setup() takes the activity through create, start and resume before settling.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        return activity;
    }

    /** Taps a view and lets the app settle. */
    static void tap(View view) throws InterruptedException {
        view.performClick();
        Host.settle();
    }

    /** Opens the book card of the listed book with that name. */
    static void openCard(MainActivity activity, String name) throws InterruptedException {
        // Only rows currently attached to the list are searched, so a book scrolled out of view is
        // reported as not listed.
        for (int i = 0; i < activity.bookList.getChildCount(); i++) {
            View row = activity.bookList.getChildAt(i);
            TextView title = row.findViewById(R.id.tv_filename);
            if (title != null && title.getText().toString().equals(name)) {
                // Tapping the more icon opens the book card; Host.open taps the card layout
                // instead, which opens the book.
                tap(row.findViewById(R.id.iv_more_file));
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    static String text(View root, int id) {
        // Throws if the id is missing or is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void bookCardShowsTheBookItsCopiesAndKeepsItsMarks() throws Exception {
        // a.fb2 and the copy share the same four bytes. The card therefore shows one book with two
        // files, "4 B" in size, and with the SHA-1 of either file as its id.
        Host.file(storage, "a.fb2", "same");
        File copy = Host.file(new File(storage, "Copies"), "a2.fb2", "same");
        Host.file(storage, "other.txt", "else");
        MainActivity activity = start();

        openCard(activity, "a.fb2");
        assertEquals(View.VISIBLE, activity.aboutBook.getVisibility());
        assertEquals("a.fb2", text(activity.aboutBook, R.id.tvAboutBookTitle));
        assertEquals(AppUtils.computeSha1(copy), text(activity.aboutBook, R.id.tvAboutBookDocId));
        assertEquals("FB2, 4 B, 2 files", text(activity.aboutBook, R.id.tvAboutBookFormat));
        assertEquals(2, activity.aboutBook.filesContainer.getChildCount());
        // Tapping the format line reveals the extra details.
        tap(activity.aboutBook.formatView);
        assertEquals(View.VISIBLE, activity.aboutBook.additionalContainer.getVisibility());
        // Favorite goes on once; to-read goes on and then off again, so after the restart only
        // favorite stays selected.
        tap(activity.aboutBook.favoriteButton);
        tap(activity.aboutBook.toReadButton);
        tap(activity.aboutBook.toReadButton);

        // A fresh repository and activity show the marks come from storage, and opening a2.fb2
        // shows the marks set on a.fb2 because both have the same content.
        BookInfoRepository.instance = null;
        MainActivity again = start();
        openCard(again, "a2.fb2");
        assertTrue(again.aboutBook.favoriteButton.isSelected());
        assertFalse(again.aboutBook.toReadButton.isSelected());
        assertFalse(again.aboutBook.readButton.isSelected());
        openCard(again, "other.txt");
        // other.txt has different content, so it does not share the favorite mark.
        assertFalse(again.aboutBook.favoriteButton.isSelected());
        again.onBackPressed();
        assertEquals(View.GONE, again.aboutBook.getVisibility());

        Host.open(again, "other.txt");
        // The frame a device draws shows the book's page, which is then read.
        again.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(400, 700, Bitmap.Config.ARGB_8888)));
        again.onBackPressed();
        openCard(again, "other.txt");
        // After the book has been opened, drawn and closed, its reading line starts with the
        // percentage read.
        assertTrue(text(again.aboutBook, R.id.tvAboutBookInfo).startsWith("100%, "));
        // A book never opened has no page count and shows no reading line, not the last book's.
        openCard(again, "a2.fb2");
        assertEquals("", text(again.aboutBook, R.id.tvAboutBookInfo));
    }

    @Test
    public void renameRefusesAnEmptyOrTakenNameThenRenames() throws Exception {
        File book = Host.file(storage, "a.fb2", "x");
        Host.file(storage, "b.fb2", "y");
        MainActivity activity = start();
        openCard(activity, "a.fb2");
        tap(activity.aboutBook.findViewById(R.id.ivAboutBookEdit));
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView name = dialog.findViewById(R.id.et_new_name);
        View rename = dialog.findViewById(android.R.id.button1);

        // Each pair is an input and its expected toast. A name of spaces counts as empty, and "b"
        // clashes with b.fb2, since the original extension is kept (as "c" becoming c.fb2 shows).
        // The dialog stays open after each refusal.
        for (String[] refused : new String[][]{{"  ", "The field is empty"}, {"b", "A file with this name already exists"}}) {
            name.setText(refused[0]);
            tap(rename);
            assertEquals(refused[1], ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        name.setText("c");
        tap(rename);

        assertFalse(dialog.isShowing());
        assertFalse(book.exists());
        assertTrue(new File(storage, "c.fb2").exists());
        // Sorted because the list order is not what is tested.
        assertEquals(List.of("b.fb2", "c.fb2"), LibraryTest.shown(activity).stream().sorted().toList());
        assertEquals("c.fb2", text(activity.aboutBook, R.id.tvAboutBookTitle));
    }

    @Test
    public void shareSendsACopyThroughTheFileProvider() throws Exception {
        Host.file(storage, "a.txt", "hello");
        MainActivity activity = start();
        openCard(activity, "a.txt");
        tap(activity.aboutBook.findViewById(R.id.ivAboutBookShare));

        // Sharing starts a chooser wrapping an ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The read grant lets the receiving app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://ru.example.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.provider/shared/a.txt", uri.toString());
        // Reading through the resolver shows the provider serves the file's actual bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void deleteRemovesTheFileUntilUndoneAndForGoodAfter() throws Exception {
        File book = Host.file(storage, "a.fb2", "x");
        Host.file(storage, "b.fb2", "y");
        MainActivity activity = start();
        openCard(activity, "a.fb2");
        tap(activity.aboutBook.findViewById(R.id.ivAboutBookDelete));

        // Deleting removes the file at once, and the card switches to its restore view while a
        // snackbar offers undo.
        assertFalse(book.exists());
        assertEquals(List.of("b.fb2"), LibraryTest.shown(activity));
        assertEquals(View.VISIBLE, activity.aboutBook.restoreView.getVisibility());
        assertEquals("a.fb2 is deleted", text(activity.snackbar, R.id.snack_text));
        // The snackbar action brings the file back, hides the snackbar and restores the card's
        // buttons.
        tap(activity.snackbar.actionView);
        assertTrue(book.exists());
        assertEquals(2, LibraryTest.shown(activity).size());
        assertEquals(View.GONE, activity.snackbar.getVisibility());
        assertEquals(View.VISIBLE, activity.aboutBook.buttonsContainer.getVisibility());

        tap(activity.aboutBook.findViewById(R.id.ivAboutBookDelete));
        // Six seconds on the looper clock outlast the snackbar. After that the removed-files cache
        // folder is empty, so restoring fails with a toast and the file stays gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, activity.snackbar.getVisibility());
        assertEquals(0, new File(activity.getCacheDir(), "removed").list().length);
        tap(activity.aboutBook.restoreView);
        assertFalse(book.exists());
        assertEquals("The file could not be restored", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formatFilterCountsAndShowsOnlyTheChosenFormats() throws Exception {
        // b.PDF is counted with the pdf filter below, so extensions match regardless of case.
        for (String name : new String[]{"a.azw3", "b.PDF", "c.fb2", "d.epub"}) {
            Host.file(storage, name, "x");
        }
        MainActivity activity = start();
        tap(activity.findViewById(R.id.btn_formats));
        TextView count = activity.extensionFilter.countView;
        // The count shows how many files match: all four with nothing chosen, 1 with azw (a.azw3),
        // and 2 once pdf is added.
        assertEquals("4", count.getText().toString());
        tap(activity.extensionFilter.azwItem);
        assertEquals("1", count.getText().toString());
        tap(activity.extensionFilter.pdfItem);
        assertEquals("2", count.getText().toString());
        tap(activity.findViewById(R.id.tvExtensionFilterApply));

        assertEquals(View.GONE, activity.extensionFilter.getVisibility());
        assertEquals(List.of("a.azw3", "b.PDF"), LibraryTest.shown(activity).stream().sorted().toList());
        tap(activity.findViewById(R.id.btn_formats));
        // Cancel clears the chosen formats and brings back all four books.
        tap(activity.findViewById(R.id.tvExtensionFilterCancel));
        assertFalse(activity.extensionFilter.azwItem.isSelected());
        assertEquals(4, LibraryTest.shown(activity).size());
    }

    @Test
    public void hiddenFoldersLeaveTheLibraryAndComeBack() throws Exception {
        Host.file(storage, "a.fb2", "x");
        File hidden = new File(storage, "Hidden");
        Host.file(hidden, "b.fb2", "x");
        MainActivity activity = start();
        tap(activity.findViewById(R.id.btn_folders));
        ((TextView) activity.findViewById(R.id.et_folder)).setText(hidden.getPath() + " ");
        tap(activity.findViewById(R.id.btn_add_folder));

        assertEquals(hidden.getPath(), PreferenceStore.getInstance().getString("DIR_FILTER_LIST", ""));
        assertEquals(List.of("a.fb2"), LibraryTest.shown(activity));
        // The search "fb2" matches both names, yet the book in the hidden folder stays out.
        activity.searchField.setText("fb2");
        Host.settle();
        assertEquals(List.of("a.fb2"), LibraryTest.shown(activity));

        tap(activity.findViewById(R.id.iv_filter_delete));
        // A null default makes the check fail if the key were removed; deleting the filter stores
        // an empty string.
        assertEquals("", PreferenceStore.getInstance().getString("DIR_FILTER_LIST", null));
        assertEquals(2, LibraryTest.shown(activity).size());
    }
}
