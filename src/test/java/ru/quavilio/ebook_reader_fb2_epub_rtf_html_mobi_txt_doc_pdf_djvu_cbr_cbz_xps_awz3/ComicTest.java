/*
 * Writes comic archives into the test storage folder, ZIP through ZipOutputStream and RAR 4 byte
 * by byte, opens them in MainActivity and drives the ComicViewer with real touch events. Page
 * images carry their page number in their width, so each check of the shown page reads the
 * drawable's intrinsic width. The touch helpers step the main looper frame by frame, letting pager
 * scrolls finish before the assertions.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import app.books.list.PagePagerAdapter;
import app.ebook.util.NaturalOrderComparator;
import app.storage.PreferenceStore;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.activity.MainActivity;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.ComicViewer;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.PageImageView;

/**
 * Native graphics decode the PNG pages to their real sizes, which the width checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComicTest {

    /**
     * Set in setUp from Host.storage(); archives are written here and opened by file name.
     */
    File storage;

    @Before
    public void setUp() throws Exception {
        storage = Host.storage();
    }

    /** Page images ten pixels wide per page number, so the width shown tells the page; a text entry too. */
    static Map<String, byte[]> pages(String... names) throws IOException {
        // Insertion order is kept, so archives list entries as given, which lets tests pass pages
        // out of order.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (String name : names) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Only the digits stay: "p10.png" gives 10, so a 100 by 40 image; every name needs a
            // digit or parseInt throws.
            ImageIO.write(new BufferedImage(10 * Integer.parseInt(name.replaceAll("\\D", "")), 40, BufferedImage.TYPE_INT_RGB), "png", png);
            entries.put(name, png.toByteArray());
        }
        // Every archive also holds a non-image entry; with no names it is the only entry.
        entries.put("notes.txt", new byte[]{'x'});
        return entries;
    }

    void cbz(String name, Map<String, byte[]> entries) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(storage, name)))) {
            // A directory whose name ends like an image comes first; pages still start at p1, so
            // it is skipped.
            zip.putNextEntry(new ZipEntry("folder.png/"));
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
    }

    /** A RAR 4 archive holding the entries stored (RAR's "store" method), as its format lays it out. */
    void cbr(String name, Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{'R', 'a', 'r', '!', 0x1a, 0x07, 0x00});
        rarBlock(out, 0x73, 0, new byte[6]);
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            byte[] fileName = entry.getKey().getBytes();
            byte[] data = entry.getValue();
            CRC32 crc = new CRC32();
            crc.update(data);
            // The fixed fields take 4+4+1+4+4+1+1+2+4 = 25 bytes before the name, so "p1.png"
            // makes a 31-byte body.
            ByteBuffer head = ByteBuffer.allocate(25 + fileName.length).order(ByteOrder.LITTLE_ENDIAN);
            // Packed and unpacked sizes are both data.length, as the data goes in raw right after
            // this header.
            head.putInt(data.length).putInt(data.length).put((byte) 0).putInt((int) crc.getValue())
                    .putInt((40 << 25) | (1 << 21) | (1 << 16)).put((byte) 20).put((byte) 0x30)
                    .putShort((short) fileName.length).putInt(0x20).put(fileName);
            rarBlock(out, 0x74, 0x8000, head.array());
            out.writeBytes(data);
        }
        // A closing block with an empty body ends the archive.
        rarBlock(out, 0x7b, 0x4000, new byte[0]);
        Files.write(new File(storage, name).toPath(), out.toByteArray());
    }

    /**
     * Frames a body as a block: a two-byte check, then type, flags and the total length of 7 plus
     * the body, little-endian; the six-byte body above makes a 13-byte block.
     */
    static void rarBlock(ByteArrayOutputStream out, int type, int flags, byte[] body) {
        ByteBuffer block = ByteBuffer.allocate(7 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        block.putShort((short) 0).put((byte) type).putShort((short) flags).putShort((short) (7 + body.length)).put(body);
        CRC32 crc = new CRC32();
        crc.update(block.array(), 2, block.capacity() - 2);
        // The check is the low 16 bits of a CRC32 over everything after it, so it is filled in
        // last, at offset 0.
        block.putShort(0, (short) crc.getValue());
        out.writeBytes(block.array());
    }

    MainActivity start(String book) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        Host.open(activity, book);
        return activity;
    }

    /** The pager's current page: the one laid out at its place in the row of pages. */
    static PageImageView shownPage(ComicViewer viewer) {
        for (int i = 0; i < viewer.viewPager.getChildCount(); i++) {
            View page = viewer.viewPager.getChildAt(i);
            // Child order is not page order, so the current page is matched by its left edge: item
            // 2 of a 1080-wide pager starts at 2160.
            if (page.getLeft() == viewer.viewPager.getCurrentItem() * viewer.viewPager.getWidth()) {
                return page.findViewById(R.id.pageImageView);
            }
        }
        return null;
    }

    /**
     * A touch from one point to another at the same height: a tap where they are the same, else a
     * drag. Then half a second of screen frames, each drawing the window, as the pager's scroll needs.
     */
    static void touch(View view, float fromX, float toX, float y) {
        long now = SystemClock.uptimeMillis();
        // One move jumps straight to toX; for a tap toX equals fromX, so nothing moves and the up
        // counts as a click.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, toX, y, 0));
        View window = view.getRootView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 30; frame++) {
            // Thirty 16 ms steps make about 480 ms of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(canvas);
        }
    }

    static void tap(ComicViewer viewer, float fraction) {
        // Zones by fraction of the width: 0.1 left, 0.5 middle, 0.9 right, always at mid height.
        float x = viewer.viewPager.getWidth() * fraction;
        touch(viewer.viewPager, x, x, viewer.viewPager.getHeight() / 2f);
    }

    @Test
    public void opensACbrInNaturalOrderFittingTheWidth() throws Exception {
        // Given as p10, p2, p1; a text sort would give p1, p10, p2, so only natural order matches
        // the expected list.
        cbr("comic.cbr", pages("p10.png", "p2.png", "p1.png"));

        MainActivity activity = start("comic.cbr");

        ComicViewer viewer = activity.comicViewer;
        assertEquals(View.VISIBLE, viewer.getVisibility());
        assertEquals(View.GONE, activity.libraryLayout.getVisibility());
        // notes.txt is missing from the list, so non-images are left out.
        assertEquals(List.of("p1.png", "p2.png", "p10.png"), ((PagePagerAdapter) viewer.viewPager.getAdapter()).pages);
        PageImageView page = shownPage(viewer);
        assertEquals(10, page.getDrawable().getIntrinsicWidth());
        float[] matrix = new float[9];
        page.getImageMatrix().getValues(matrix);
        // Fit width scales by view width over image width, 108 for a 1080-wide view; 0.01 allows
        // for float rounding.
        assertEquals(page.getWidth() / 10f, matrix[Matrix.MSCALE_X], 0.01);
    }

    @Test
    public void aPageNameThatEndsOnATiedNumberSortsBeforeOneThatGoesOn() {
        // "p01" and "p1" tie on their numbers; the name with nothing after them comes first.
        assertTrue(NaturalOrderComparator.instance.compare("p01", "p1b") < 0);
        // Asked both ways round, so the comparator must agree with itself rather than return a
        // fixed sign.
        assertTrue(NaturalOrderComparator.instance.compare("p1b", "p01") > 0);
    }

    @Test
    public void tapZonesAndSeekBarTurnPagesThatReopenWhereLeft() throws Exception {
        cbz("comic.cbz", pages("p1.png", "p2.png", "p3.png"));
        MainActivity activity = start("comic.cbz");
        ComicViewer viewer = activity.comicViewer;

        // A right tap goes forward: width 20 is p2.
        tap(viewer, 0.9f);
        assertEquals(20, shownPage(viewer).getDrawable().getIntrinsicWidth());
        tap(viewer, 0.1f);
        assertEquals(0, viewer.viewPager.getCurrentItem());
        tap(viewer, 0.5f);
        assertEquals(View.VISIBLE, viewer.pageNavLayout.getVisibility());
        assertEquals("1 / 3", viewer.pageNavText.getText().toString());

        // One pixel inside the seek bar's right end selects its maximum, the last page.
        float end = viewer.pageSeekBar.getWidth() - 1;
        touch(viewer.pageSeekBar, end, end, viewer.pageSeekBar.getHeight() / 2f);
        assertEquals(2, viewer.viewPager.getCurrentItem());
        assertEquals("3 / 3", viewer.pageNavText.getText().toString());
        assertEquals(100, viewer.comicProgress.getProgress());
        // At the last page neither a right tap nor a leftward drag from 300 to 100 moves on; the
        // last-page toast shows instead.
        tap(viewer, 0.9f);
        touch(viewer.viewPager, 300, 100, 200);
        assertEquals(2, viewer.viewPager.getCurrentItem());
        assertEquals(activity.getString(R.string.comic_last_page), ShadowToast.getTextOfLatestToast());
        // LAST_OPEN_PAGE holds the zero-based index.
        assertEquals(2, PreferenceStore.getInstance().getInt("LAST_OPEN_PAGE", 0));

        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.libraryLayout.getVisibility());
        assertEquals(View.GONE, viewer.getVisibility());
        Host.open(activity, "comic.cbz");
        // Width 30 is p3: the book reopens at the stored page.
        assertEquals(30, shownPage(viewer).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void goToPageReachesTheLastPageAndRefusesOnePast() throws Exception {
        cbz("comic.cbz", pages("p1.png", "p2.png", "p3.png"));
        MainActivity activity = start("comic.cbz");

        // Entry counts from 1: "3" is index 2, and "4", one past three pages, is refused without
        // moving.
        goTo(activity, "3");
        assertEquals(2, activity.comicViewer.viewPager.getCurrentItem());
        goTo(activity, "4");
        assertEquals(2, activity.comicViewer.viewPager.getCurrentItem());
        assertEquals(activity.getString(R.string.error_page_out_of_range), ShadowToast.getTextOfLatestToast());
    }

    static void goTo(MainActivity activity, String page) {
        activity.comicViewer.pageNavText.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_page)).setText(page);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the positive button posted before the pager is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anArchiveWithNoImagesOrNoArchiveShowsTheMessage() throws Exception {
        // No names leaves only notes.txt and the directory entry, so the archive has no images.
        cbz("text.cbz", pages());
        // A .cbr holding plain text cannot be read as an archive at all.
        Files.writeString(new File(storage, "broken.cbr").toPath(), "not an archive");
        MainActivity activity = start("text.cbz");
        assertEquals(View.VISIBLE, activity.comicViewer.errorMessage.getVisibility());
        assertEquals(View.GONE, activity.comicViewer.viewPager.getVisibility());

        activity.onBackPressed();
        Host.open(activity, "broken.cbr");
        assertEquals(View.VISIBLE, activity.comicViewer.errorMessage.getVisibility());
        assertEquals(View.GONE, activity.comicViewer.viewPager.getVisibility());
    }
}
