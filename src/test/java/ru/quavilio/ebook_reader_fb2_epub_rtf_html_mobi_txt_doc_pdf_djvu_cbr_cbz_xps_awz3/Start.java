package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.activity.MainActivity;

/**
 * The README's start: runs the launcher under Robolectric as a user starts it, prints the texts the
 * screen shows and writes target/screens/main.png. The shared storage is target/storage; -Dbooks=DIR
 * copies DIR's files there before the start; -Dbook=FILE hands FILE over as a VIEW intent;
 * -Dtap=NAME then taps the library's book of that file name.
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
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Host.settle();
        String tap = System.getProperty("tap");
        RecyclerView list = activity.findViewById(R.id.rv_books);
        for (int i = 0; tap != null && i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_filename);
            if (name != null && name.getText().toString().equals(tap)) {
                list.getChildAt(i).findViewById(R.id.card_layout).performClick();
                Host.settle();
            }
        }
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("screen " + root.getWidth() + "x" + root.getHeight() + texts);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/main.png")) {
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
