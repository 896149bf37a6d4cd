/*
 * Drives the reader app end to end under Robolectric, with every step controlled by a system
 * property and run in a fixed order. Books are first copied into shared storage, then the start
 * intent is chosen: a plain launch, a VIEW of a book, whatever the downloader opens, or the
 * widget's tap. MainActivity is then started, after which a book is opened, pages are turned, text
 * is selected and views are tapped. A step runs only when its property is set, and every step that
 * can queue work is followed by Host.settle so the next step sees its effect. write, find and
 * collectTexts turn the resulting views into printed text and PNG files.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.activity.BookDownloaderActivity;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.activity.MainActivity;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.widget.WidgetProvider;

/**
 * The README's start: runs the launcher under Robolectric as a user starts it, prints the texts the
 * screen shows and writes target/screens/main.png. The shared storage is target/storage; -Dbooks=DIR
 * copies DIR's files there before the start; -Dbook=FILE (or a content or web link) hands it over as
 * a VIEW intent; -Ddownload=LINK first runs the book downloader on LINK and starts with what it opens;
 * -Dwidget places the home-screen widget, writes target/screens/widget.png and starts the app by
 * tapping its first book. -Dopen=NAME then taps the library card of the book named NAME, and
 * -Dpages=N taps the right of its text page N times, and -Dselect=X1,Y1,X2,Y2 long-presses the page at
 * (X1, Y1) and drags the selection to (X2, Y2), in parts of its width and height;
 * -Dtap=ID,ID=TEXT,... then taps the views of these id names (or types TEXT into them, and runs a
 * search field's search; or chooses item TEXT of a list), in the open dialog first, and prints the
 * dialog, the last toast and the activity started.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class Start {

    @Test
    public void start() throws Exception {
        File storage = Host.storage();
        String books = System.getProperty("books");
        // listFiles gives null when the property is unset or does not name a readable directory,
        // so the copy loop is skipped in both cases.
        File[] files = books == null ? null : new File(books).listFiles();
        if (files != null) {
            for (File file : files) {
                // REPLACE_EXISTING lets the same run be repeated over a storage directory that
                // already holds these names.
                Files.copy(file.toPath(), new File(storage, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // A plain launch is the default; each later block may replace this intent with a more
        // specific one.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String book = System.getProperty("book");
        if (book != null) {
            // Anything containing "://" is parsed as a URI as given, while a bare path such as
            // books/a.fb2 becomes a file URI.
            intent = new Intent(Intent.ACTION_VIEW, book.contains("://") ? Uri.parse(book) : Uri.fromFile(new File(book)));
        }
        String download = System.getProperty("download");
        if (download != null) {
            BookDownloaderActivity downloader = Robolectric.buildActivity(BookDownloaderActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(download))).setup().get();
            // The download runs on its own thread, so it is joined before settling; otherwise the
            // next started activity could still be missing.
            if (downloader.downloadThread != null) {
                downloader.downloadThread.join();
            }
            Host.settle();
            Intent opened = org.robolectric.Shadows.shadowOf(downloader).getNextStartedActivity();
            System.out.println("downloader finishing " + downloader.isFinishing() + ", opens " + (opened == null ? null : opened.getData()));
            // When the downloader starts nothing, the intent chosen above is kept.
            intent = opened != null ? opened : intent;
        }
        if (System.getProperty("widget") != null) {
            // The home-screen widget: placed, shown, and its first row tapped to start the app.
            Application app = RuntimeEnvironment.getApplication();
            ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
            // The widget is created through the shadow AppWidgetManager, and settling afterwards
            // lets its list fill before it is read.
            int id = launcher.createWidget(WidgetProvider.class, R.layout.widget_layout);
            Host.settle();
            ListView list = Host.widgetList(id);
            View widget = launcher.getViewFor(id);
            // The widget view is not attached to any window, so it is measured and laid out at an
            // exact 400 by 400 to give write a non-zero size to draw.
            widget.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            widget.layout(0, 0, 400, 400);
            write(widget, "widget");
            // This taps the first row, at position 0 with id 0; the activity this starts replaces
            // the start intent.
            list.performItemClick(list.getChildAt(0), 0, 0);
            Host.settle();
            intent = shadowOf(app).getNextStartedActivity();
        }
        // setup() takes the activity through creation, start and resume, so its views exist before
        // the steps below search for them.
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Host.settle();
        if (System.getProperty("open") != null) {
            Host.open((MainActivity) activity, System.getProperty("open"));
        }
        // With no pages property the count is 0 and no tap is made; each tap lands at 90 percent
        // of the width and half the height, on the right side of the page.
        for (int i = Integer.getInteger("pages", 0); i > 0; i--) {
            View page = activity.findViewById(R.id.book_widget);
            Host.tapPage((org.zenvovel.text.widget.TextWidget) page, page.getWidth() * 0.9f, page.getHeight() / 2f);
        }
        if (System.getProperty("select") != null) {
            org.zenvovel.text.widget.TextWidget page = activity.findViewById(R.id.book_widget);
            float[] at = new float[4];
            for (int i = 0; i < 4; i++) {
                // Even positions are scaled by the width and odd ones by the height, so
                // select=0.1,0.2,0.5,0.2 on a 400 by 700 page gives a press at (40, 140) dragged
                // to (200, 140).
                at[i] = Float.parseFloat(System.getProperty("select").split(",")[i]) * (i % 2 == 0 ? page.getWidth() : page.getHeight());
            }
            Host.select(page, at[0], at[1], at[2], at[3]);
        }
        // An unset property yields the single empty string, which the isEmpty check skips.
        for (String step : System.getProperty("tap", "").split(",")) {
            if (!step.isEmpty()) {
                // The limit of 2 keeps any further "=" inside the text that is typed.
                String[] part = step.split("=", 2);
                View view = find(activity, part[0]);
                // For a list, the text after "=" must be a whole number and is used as the
                // position to select.
                if (part.length > 1 && view instanceof AdapterView) {
                    ((AdapterView<?>) view).setSelection(Integer.parseInt(part[1]));
                } else if (part.length > 1) {
                    ((TextView) view).setText(part[1]);
                    // Only fields whose IME action is search get the editor action, which is how a
                    // typed query is submitted.
                    if ((((TextView) view).getImeOptions() & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_SEARCH) {
                        ((TextView) view).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
                    }
                } else {
                    view.performClick();
                }
                // Settling after every step lets a dialog or activity opened by one tap be found
                // by the next step's search.
                Host.settle();
            }
        }
        // Only a dialog that is still showing is printed; one that has already been dismissed is
        // ignored.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            StringBuilder texts = new StringBuilder();
            collectTexts(dialog.getWindow().getDecorView(), texts);
            System.out.println("dialog" + texts);
        }
        System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        // This shows what the last step started from the activity, for example a share or view
        // intent.
        System.out.println("started " + org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity());
        write(activity.getWindow().getDecorView(), "main");
    }

    /** Prints the texts a view shows and writes its picture to target/screens/NAME.png. */
    static void write(View root, String name) throws IOException {
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println(name + " " + root.getWidth() + "x" + root.getHeight() + texts);
        // The root must already be laid out; with a width or height of 0, Bitmap.createBitmap
        // throws.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and mkdirs leaves an existing directory
        // as it is.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The first shown view of that id name (the app's or Android's), in the open dialog first. */
    static View find(Activity activity, String name) {
        // getIdentifier returns 0 when the name is unknown in the app's package, so Android's own
        // ids are tried next.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        id = id != 0 ? id : activity.getResources().getIdentifier(name, "id", "android");
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        // This may still return null when neither the dialog nor the activity has the id.
        return view != null ? view : activity.findViewById(id);
    }

    /**
     * Walks the view tree depth first and appends each non-empty TextView text on its own indented
     * line; a view that is invisible or gone is skipped together with all its children.
     */
    static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
