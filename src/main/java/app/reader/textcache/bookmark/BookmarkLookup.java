package app.reader.textcache.bookmark;

import app.reader.book.Bookmark2;

/** Finds the class name a TextStyle key stands for; an empty key stands for none. */
public final class BookmarkLookup {
    public static Bookmark2 find(String key) {
        return key == null || key.isEmpty() ? null : Bookmark2.of(key);
    }
}
