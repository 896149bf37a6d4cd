/*
 * Stateless static helpers used across the app: dp-to-pixel conversion, store and e-mail intents,
 * SHA-1 hashing and moving of files, MIME lookup, bitmap bounds and sample sizes, a
 * colour-inverting filter and an image view's drawable bounds.
 */
package app.ebook.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;

/** Small helpers shared by the library, the dialogs and the readers. */
public class AppUtils {

    /** Uses the system metrics, so it works in static initializers with no Context at hand. */
    public static int dpToPx(int dp) {
        // Rounds rather than truncates: at density 2.75, 16 dp gives 44 px and 1 dp gives 3.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** Opens the app's page in the store app. */
    public static void openInMarket(Activity activity) {
        try {
            // Without an app for the market scheme, startActivity throws; the error is only logged
            // and nothing opens.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** Opens a new e-mail about the app; the user chooses the mail app and the address. */
    public static void sendFeedbackEmail(Activity activity) {
        // ACTION_SENDTO with a bare mailto URI limits the choice to mail apps; only the subject,
        // the app's name, is filled in.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** Hex SHA-1 of the file's bytes, or null when it cannot be read. */
    public static String computeSha1(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x prints a byte as its unsigned value, so -1 becomes ff, and the 20-byte
                // digest gives 40 hex characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Renames the file, or copies and deletes it across file systems. */
    public static boolean moveFile(File from, File to) {
        if (from.renameTo(to)) {
            return true;
        }
        // Reached when renameTo fails, for example across file systems. A failed copy deletes the
        // partial target and returns false.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            to.delete();
            return false;
        }
        // Returns true only when the source is also deleted. If that delete fails, the copy stays
        // at to and false is returned.
        return from.delete();
    }

    /** MIME type for a file extension without the dot, any type when it is unknown. */
    public static String getMimeType(String ext) {
        // ext must not be null. It is lowercased first, so "PDF" and "pdf" give the same type.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        return type != null ? type : "*/*";
    }

    /** Reads only the image size from the stream. */
    public static BitmapFactory.Options decodeBounds(InputStream in) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds no bitmap is built; only outWidth, outHeight and outMimeType are
        // filled. The stream is left read, so decoding the pixels needs a new stream.
        BitmapFactory.decodeStream(in, null, options);
        return options;
    }

    /** Largest power of two that keeps the image at least as large as the requested size. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqHeight, int reqWidth) {
        int sampleSize = 1;
        if (reqHeight <= 0 || reqWidth <= 0) {
            return sampleSize;
        }
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        // Doubles while both halves still reach the request. A 4000-wide, 3000-high image asked
        // for 750 high and 1000 wide goes 1, 2, 4, where 1500 / 4 < 750 stops it; at 4 the image
        // is 1000 by 750.
        while (halfHeight / sampleSize >= reqHeight && halfWidth / sampleSize >= reqWidth) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /** Inverts the colours of what it draws (night mode for page images). */
    public static ColorMatrixColorFilter createInvertColorFilter() {
        return new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                -1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 1, 0}));
    }

    /** Where the view's drawable lies on screen, through its image matrix. */
    public static RectF getDrawableBounds(ImageView view) {
        Drawable drawable = view.getDrawable();
        if (drawable == null) {
            return new RectF();
        }
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Maps the drawable's intrinsic size through the view's image matrix, so the view's
        // scaling and translation are included.
        view.getImageMatrix().mapRect(bounds);
        return bounds;
    }
}
