package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.activity.MainActivity;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.widget.WidgetProvider;

/**
 * The README's start: runs the launcher under Robolectric as a user starts it, prints the texts the
 * screen shows and writes target/screens/main.png. The shared storage is target/storage; -Dbooks=DIR
 * copies DIR's files there before the start; -Dbook=FILE hands FILE over as a VIEW intent;
 * -Dwidget places the home-screen widget, writes target/screens/widget.png and starts the app by
 * tapping its first book; -Dopen=NAME then taps the library card of the book named NAME.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class Start {

    @Test
    public void start() throws Exception {
        File storage = Host.storage();
        String books = System.getProperty("books");
        File[] files = books == null ? null : new File(books).listFiles();
        if (files != null) {
            for (File file : files) {
                Files.copy(file.toPath(), new File(storage, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String book = System.getProperty("book");
        if (book != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(book)));
        }
        if (System.getProperty("widget") != null) {
            // The home-screen widget: placed, shown, and its first row tapped to start the app.
            Application app = RuntimeEnvironment.getApplication();
            ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
            int id = launcher.createWidget(WidgetProvider.class, R.layout.widget_layout);
            Host.settle();
            ListView list = Host.widgetList(id);
            View widget = launcher.getViewFor(id);
            widget.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            widget.layout(0, 0, 400, 400);
            write(widget, "widget");
            list.performItemClick(list.getChildAt(0), 0, 0);
            Host.settle();
            intent = shadowOf(app).getNextStartedActivity();
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Host.settle();
        if (System.getProperty("open") != null) {
            Host.open((MainActivity) activity, System.getProperty("open"));
        }
        write(activity.getWindow().getDecorView(), "main");
    }

    /** Prints the texts a view shows and writes its picture to target/screens/NAME.png. */
    static void write(View root, String name) throws IOException {
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println(name + " " + root.getWidth() + "x" + root.getHeight() + texts);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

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
