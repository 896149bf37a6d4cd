/*
 * Robolectric tests of the home-screen widget. Each test writes files under the folder from
 * Host.storage, places the widget through the shadow AppWidgetManager, and checks the rows its
 * list view shows, the refresh and progress views, the intent a tapped row starts, or the toast
 * shown without storage access. setUp gives every test the same storage folder, application and
 * shadow widget manager. place() and names() are the shared steps, and Host.settle() follows each
 * action before anything is checked.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.storage.PreferenceStore;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.activity.MainActivity;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.widget.WidgetProvider;

/** The home-screen widget, driven as a launcher drives it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    File storage;
    Application app;
    /**
     * Shadow of the application's AppWidgetManager: it creates widgets and gives back the view
     * shown for a widget id.
     */
    ShadowAppWidgetManager launcher;

    @Before
    public void setUp() throws Exception {
        storage = Host.storage();
        app = RuntimeEnvironment.getApplication();
        launcher = shadowOf(AppWidgetManager.getInstance(app));
    }

    /** Places the widget: the launcher's update broadcast reaches WidgetProvider. */
    int place() throws Exception {
        // The returned id is the key that Host.widgetList and launcher.getViewFor take in every
        // test.
        int id = launcher.createWidget(WidgetProvider.class, R.layout.widget_layout);
        // Settling before returning means each caller reads the widget only after this step has
        // run.
        Host.settle();
        return id;
    }

    /**
     * Reads the file name in each child row, in child order. Only rows the ListView holds as child
     * views are counted, so a test sees just the laid-out rows.
     */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_widget_filename)).getText().toString());
        }
        return names;
    }

    @Test
    public void updateListsTheBooksOfEveryStorageButHiddenFolders() throws Exception {
        // The card volume's folder. The internal volume is storage/internal, and outside.fb2 is
        // written to storage itself, so it lies on neither volume.
        File card = new File(storage, "card");
        StorageManager storages = app.getSystemService(StorageManager.class);
        // Two mounted volumes are registered, the second one removable, so the widget has to
        // gather books from both.
        shadowOf(storages).addStorageVolume(new StorageVolumeBuilder("primary", new File(storage, "internal"), "Internal",
                UserHandle.of(0), Environment.MEDIA_MOUNTED).build());
        shadowOf(storages).addStorageVolume(new StorageVolumeBuilder("card", card, "Card",
                UserHandle.of(0), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        Host.file(new File(storage, "internal"), "a.fb2", "x");
        Host.file(new File(storage, "internal/Books"), "b.epub", "x");
        Host.file(new File(storage, "internal/Hidden"), "c.txt", "x");
        Host.file(new File(storage, "internal"), "photo.jpg", "x");
        Host.file(card, "d.pdf", "x");
        Host.file(storage, "outside.fb2", "x");
        // With "/Hidden" filtered, c.txt under internal/Hidden must be left out.
        PreferenceStore.getInstance().putString("DIR_FILTER_LIST", "/Hidden");

        int id = place();

        List<String> names = names(Host.widgetList(id));
        // Of the six files written, photo.jpg, c.txt in the filtered folder and outside.fb2 (on no
        // volume) are left out. That leaves 3: a.fb2, b.epub found in the Books subfolder, and
        // d.pdf from the card.
        assertEquals(3, names.size());
        assertTrue(names.containsAll(List.of("a.fb2", "b.epub", "d.pdf")));
        View widget = launcher.getViewFor(id);
        // A visible refresh view and a hidden progress view show that the update has finished.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.iv_refresh).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_progress).getVisibility());
    }

    @Test
    public void refreshFindsNewBooks() throws Exception {
        Host.file(storage, "a.fb2", "x");
        int id = place();
        // b.epub is written after placing, so only the refresh can bring it into the list.
        Host.file(storage, "b.epub", "x");

        // The click goes to the refresh view inside the view the launcher shows, as a tap would.
        launcher.getViewFor(id).findViewById(R.id.iv_refresh).performClick();
        Host.settle();

        List<String> names = names(Host.widgetList(id));
        // 2 means a.fb2 from placing plus b.epub from the refresh, with a.fb2 not listed twice.
        assertEquals(2, names.size());
        assertTrue(names.contains("b.epub"));
    }

    @Test
    public void tappingARowOpensTheBook() throws Exception {
        Host.file(storage, "a.fb2", "x");
        File book = Host.file(new File(storage, "Books"), "b.epub", "x");
        int id = place();
        ListView list = Host.widgetList(id);
        // The row is found by its name, because the test does not rely on any order of rows.
        int row = names(list).indexOf("b.epub");

        // The row index serves as both position and id.
        list.performItemClick(list.getChildAt(row), row, row);
        Host.settle();
        // This takes the first activity start recorded for the application. If the tap started
        // nothing, it is null and the asserts below fail.
        Intent open = shadowOf(app).getNextStartedActivity();

        assertEquals(app.getPackageName() + ".OPEN_WIDGET", open.getAction());
        assertEquals(Uri.fromFile(book), open.getData());
        // The same intent is then given to MainActivity, which must select that exact file path in
        // its adapter.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        Host.settle();
        assertEquals(book.getPath(), activity.adapter.selectedPath);
    }

    @Test
    public void withoutStorageAccessTheWidgetAsksForItAndListsNothing() throws Exception {
        Host.file(storage, "a.fb2", "x");
        // MODE_IGNORED for MANAGE_EXTERNAL_STORAGE, for this app's uid and package, takes away
        // all-files access.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);

        int id = place();

        // Even though a.fb2 exists, the widget must show this toast, store no WIDGET_LIST and
        // leave its list empty.
        assertEquals(app.getString(R.string.widget_permission_error), ShadowToast.getTextOfLatestToast());
        assertNull(PreferenceStore.getInstance().getString("WIDGET_LIST", null));
        assertEquals(0, Host.widgetList(id).getChildCount());
    }
}
