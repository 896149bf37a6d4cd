/*
 * Maps a style key to an interned FontFamily, with a null or empty key giving null.
 */
package app.reader.style;

/** Finds the font family a TextStyle key stands for; an empty key stands for none. */
public final class FontFamilyLookup {
    public static FontFamily find(String key) {
        return key == null || key.isEmpty() ? null : FontFamily.of(key);
    }
}
