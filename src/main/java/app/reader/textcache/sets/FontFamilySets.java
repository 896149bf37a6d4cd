package app.reader.textcache.sets;

import java.util.ArrayList;
import java.util.List;

/** Lists of font family names by number, so a style can take a whole list at once. */
public final class FontFamilySets {
    public final List<List<String>> sets = new ArrayList<>();

    /** Returns null for a number with no list. */
    public List<String> getFamilyNames(int id) {
        return id >= 0 && id < sets.size() ? sets.get(id) : null;
    }
}
