/*
 * Holds a bookmark: its book, model, start, text, style id, importance, storage id and the range
 * it covers on the page. Equality goes by start and model only, and the hash by start alone, so
 * bookmarks at one place with different text are equal. encode writes the stored fields into a
 * JSON map, and decode reads them back with a null book and no range.
 */
package reader.core.book;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import app.book.Book;
import app.common.json.Json;
import app.textcache.FixedPosition;
import app.textcache.Position;
import app.textcache.Range;
import reader.core.text.view.SelectedText;

/**
 * A place in a book's model (modelId, null for the main text): where it starts, its text, and the
 * bookmark style (styleId) it is drawn with. The stored form keeps start and text; the range on
 * the page (the element) is found again by BookmarkElements.attach.
 */
public final class Bookmark {
    public final Book book;
    public final String modelId;
    public final Position start;
    public final String text;
    public final int styleId;
    public final boolean important;
    /**
     * Stays -1 until setId is called. Ordering sorts by it, so a bookmark without an id sorts
     * after every one with a positive id.
     */
    public long id = -1;
    public Range element;

    public Bookmark(Book book, String modelId, SelectedText snippet, int styleId, boolean important) {
        this(book, modelId, snippet.start, snippet.getText(), styleId, important);
        // The selection itself becomes the element, so a bookmark made from a selection has its
        // range at once.
        element = snippet;
    }

    private Bookmark(Book book, String modelId, Position start, String text, int styleId, boolean important) {
        this.book = book;
        this.modelId = modelId;
        this.start = start;
        this.text = text;
        this.styleId = styleId;
        this.important = important;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Range getElement() {
        return element;
    }

    public String getText() {
        return text;
    }

    /** The same place of the same model. */
    @Override
    public boolean equals(Object o) {
        return o instanceof Bookmark && start.equals(((Bookmark) o).start) && java.util.Objects.equals(modelId, ((Bookmark) o).modelId);
    }

    @Override
    public int hashCode() {
        return start.hashCode();
    }

    /** Newest (highest id) first. */
    public static final class Ordering implements Comparator<Bookmark> {
        @Override
        public int compare(Bookmark a, Bookmark b) {
            // The arguments are swapped to sort in descending order. Example: ids 3 and 7 put 7
            // first.
            return Long.compare(b.id, a.id);
        }
    }

    public static String encode(Bookmark bookmark) {
        final Map<String, Object> map = new HashMap<>();
        map.put("model", bookmark.modelId);
        map.put("p", bookmark.start.getParagraph());
        map.put("w", bookmark.start.getWord());
        map.put("c", bookmark.start.getCharacter());
        map.put("text", bookmark.text);
        map.put("style", bookmark.styleId);
        map.put("important", bookmark.important);
        map.put("id", bookmark.id);
        return Json.serialize(map);
    }

    public static Bookmark decode(String data) {
        // The casts expect each number as a Long and important as a Boolean. A missing or
        // differently typed field throws instead of giving a default.
        final Map<?, ?> map = (Map<?, ?>) Json.parse(data);
        final Bookmark bookmark = new Bookmark(null, (String) map.get("model"),
                new FixedPosition(((Long) map.get("p")).intValue(), ((Long) map.get("w")).intValue(), ((Long) map.get("c")).intValue()),
                (String) map.get("text"), ((Long) map.get("style")).intValue(), (Boolean) map.get("important"));
        bookmark.id = (Long) map.get("id");
        return bookmark;
    }
}
