package f7;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.util.Locale;

/** File sizes for people, and the covers kept in the cache. */
public class FileUtils {

    /** "512 B", "1.2 KB", "3.4 MB"... */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), "%.1f %s", size, units[unit]);
    }

    /** The cover kept for a book file name in the cache's covers folder, null if there is none. */
    public static Bitmap readCover(Context context, String filename) {
        File cover = new File(context.getCacheDir(), "covers/" + filename + ".png");
        return cover.isFile() ? BitmapFactory.decodeFile(cover.getPath()) : null;
    }

    /** Shows the cached cover of the book, if any; else the view keeps what it shows. */
    public static void loadCover(String filename, ImageView view) {
        Bitmap cover = readCover(view.getContext(), filename);
        if (cover != null) {
            view.setImageBitmap(cover);
        }
    }
}
