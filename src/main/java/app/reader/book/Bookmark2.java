package app.reader.book;

import java.util.concurrent.ConcurrentHashMap;

/** A style class name (a TextStyle "f" key, an element's class): one shared instance per name. */
public final class Bookmark2 {
    private static final ConcurrentHashMap<String, Bookmark2> names = new ConcurrentHashMap<>();

    public final String name;

    private Bookmark2(String name) {
        this.name = name;
    }

    public static Bookmark2 of(String name) {
        return names.computeIfAbsent(name, Bookmark2::new);
    }

    @Override
    public String toString() {
        return name;
    }
}
