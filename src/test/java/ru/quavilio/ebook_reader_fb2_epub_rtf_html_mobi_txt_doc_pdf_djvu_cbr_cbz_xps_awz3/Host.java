/*
 * Test support for driving the app under Robolectric as a user would. `storage` must run before an
 * activity starts: it empties target/storage, registers it as external storage and rebuilds the
 * preference store, so each test starts from a known disk and fresh settings. `settle` is the
 * shared wait. It alternates running the main looper with polling the app's background pool until
 * both stay idle, and every input helper here (taps, long-press drags, scrolling, opening a book)
 * ends by calling it. `widgetList` stands in for the launcher, building the home-screen widget's
 * list from the list service's factory.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import app.storage.PreferenceStore;
import org.zenvovel.text.widget.TextWidget;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.widget.WidgetRemoteViewsService;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.activity.MainActivity;

/** What tests and the start need of the host: shared storage, fresh preferences, and waiting. */
public class Host {

    /** Makes target/storage (emptied) the shared storage and gives this run fresh preferences. */
    public static File storage() throws IOException {
        // Made absolute so later paths and the storage registration do not depend on how relative
        // paths are resolved.
        File storage = new File("target/storage").getAbsoluteFile();
        if (storage.exists()) {
            try (var paths = Files.walk(storage.toPath())) {
                // Reverse order visits deeper paths before their parents, so each folder is
                // already empty when File.delete reaches it; the root is deleted too and recreated
                // below.
                paths.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        storage.mkdirs();
        // The folder is registered both as the external storage directory and as an external dir,
        // so both kinds of lookup find it.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.addExternalDir(storage.getPath());
        Context context = RuntimeEnvironment.getApplication();
        // The static instance is cleared before init, so no store from an earlier test carries
        // into this one.
        PreferenceStore.instance = null;
        PreferenceStore.init(context);
        return storage;
    }

    /** Writes a small file into a folder, making the folder. */
    public static File file(File dir, String name, String text) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    /** Runs the main looper until the app's background pool and the looper are both idle. */
    public static void settle() throws InterruptedException {
        // The cast requires the background executor's pool to be a ThreadPoolExecutor, whose
        // active count and queue show whether background work remains.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) App.getBackgroundExecutor().pool;
        int quiet = 0;
        // Stops after three idle checks in a row or after 600 rounds, and returns without failing
        // on timeout. For example, busy, idle, idle, idle gives quiet 0, 1, 2, 3 and ends after
        // four rounds.
        for (int i = 0; i < 600 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
            // Any busy check resets the count, since a finishing background task can post new work
            // to the main looper.
            quiet = idle ? quiet + 1 : 0;
            // Real sleep gives pool threads time to run, because idle() only runs work on the main
            // thread.
            Thread.sleep(20);
        }
    }

    /** Lets a second pass, as a user waits for a list's or pager's animation or fling to end, and settles. */
    public static void animate() throws InterruptedException {
        // Moving the looper clock one second forward lets delayed animation and fling callbacks
        // run before settling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
    }

    /**
     * The home-screen widget's list after a data change, filled as the launcher fills it: from
     * the list service's factory, each row a collection item.
     */
    public static ListView widgetList(int id) {
        Application app = RuntimeEnvironment.getApplication();
        // The widget id rides in the intent so the service builds its factory for that widget.
        Intent intent = new Intent(app, WidgetRemoteViewsService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetRemoteViewsService.class, intent)
                .create().get().onGetViewFactory(intent);
        // onCreate then onDataSetChanged, in that order, before any count or row is read, matching
        // the launcher's calls.
        factory.onCreate();
        factory.onDataSetChanged();
        // The view comes from Robolectric's widget manager, so a widget with this id must already
        // have been updated.
        ListView list = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.list_widget);
        list.setAdapter(new BaseAdapter() {
            public int getCount() {
                return factory.getCount();
            }

            public Object getItem(int position) {
                // Rows are built only from the factory in getView, so no item object is needed.
                return null;
            }

            public long getItemId(int position) {
                return factory.getItemId(position);
            }

            public View getView(int position, View old, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(position);
                // Each row is flagged as a collection child before it is applied, as the launcher
                // does for list rows.
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return row.apply(app, parent);
            }
        });
        // An exact 400 by 2000 measure and layout makes the ListView create child views for the
        // rows that fit; without layout it has no children.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 2000);
        return list;
    }

    /** The row a list shows for this item, scrolled into view as a user scrolls to it. */
    public static View row(RecyclerView list, int position) throws InterruptedException {
        // Scrolling and then settling lets the row be laid out; an unbound position has no holder,
        // and the next line then throws.
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the library card of the book with this file name, as a user opens it, and waits. */
    public static void open(MainActivity activity, String name) throws InterruptedException {
        // The index comes from the names LibraryTest.shown reports; a name not shown gives -1.
        row(activity.bookList, LibraryTest.shown(activity).indexOf(name)).findViewById(R.id.card_layout).performClick();
        settle();
    }

    /** Taps a text page at (x, y) as a finger does, and lets a page turn end. */
    public static void tapPage(TextWidget page, float x, float y) throws Exception {
        long now = SystemClock.uptimeMillis();
        // Down and up share one down time, with up 50 ms later, so the gesture is a tap rather
        // than a long press.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Waiting on an empty task holds the test until the page's executor reaches it, letting
        // work the tap queued there go first when the executor runs tasks in order.
        page.executor.submit(() -> { }).get();
        settle();
    }

    /** Long-presses a text page at (x1, y1) as a finger does, drags the selection to (x2, y2) and lets go. */
    public static void select(TextWidget page, float x1, float y1, float x2, float y2) throws Exception {
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // 700 ms on the looper clock with the finger still down is longer than the platform's
        // long-press timeout, so selection starts before any move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // The drag goes through the midpoint, with event times rising past the 700 ms already
        // spent.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 800, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 900, MotionEvent.ACTION_MOVE, x2, y2, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x2, y2, 0));
        settle();
    }
}
