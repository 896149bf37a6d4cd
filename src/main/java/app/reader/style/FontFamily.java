/*
 * Interns font family names: of returns one shared FontFamily per name, so instances can be
 * compared with ==.
 */
package app.reader.style;

import java.util.concurrent.ConcurrentHashMap;

/** A font family name (a TextStyle "f" key): one shared instance per name. */
public final class FontFamily {
    private static final ConcurrentHashMap<String, FontFamily> names = new ConcurrentHashMap<>();

    public final String name;

    private FontFamily(String name) {
        this.name = name;
    }

    public static FontFamily of(String name) {
        // computeIfAbsent is atomic, so concurrent callers get the same instance; a null name
        // throws.
        return names.computeIfAbsent(name, FontFamily::new);
    }

    @Override
    public String toString() {
        return name;
    }
}
