/*
 * Loads a book image that a parser saved to a file: it reads the path from a JSON descriptor and
 * pairs it with the decoded bitmap.
 */
package org.zenvovel.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Map;

import app.common.json.Json;

/** A book's image, kept as a file by the parser; its descriptor is {"path": file}. */
public final class FileImage {
    public final String path;
    public final Bitmap bitmap;

    public FileImage(String path, Bitmap bitmap) {
        this.path = path;
        this.bitmap = bitmap;
    }

    /** Returns null when the descriptor or the image cannot be read. */
    public static FileImage fromJson(Context context, String descriptor) {
        final Object data = Json.parse(descriptor);
        // Any descriptor that is not a JSON object yields no image.
        if (!(data instanceof Map)) {
            return null;
        }
        final String path = (String) ((Map<?, ?>) data).get("path");
        // Only a decoded bitmap yields an image; a missing path or a file that BitmapFactory
        // cannot decode gives null.
        final Bitmap bitmap = path != null ? BitmapFactory.decodeFile(path) : null;
        return bitmap != null ? new FileImage(path, bitmap) : null;
    }
}
