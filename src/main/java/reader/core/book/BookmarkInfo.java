/*
 * Immutable record of one bookmark style: its id, creation time and name, with both colours stored
 * as long values.
 */
package reader.core.book;

/** How the bookmarks of one style look: id, when made, name and colours. */
public final class BookmarkInfo {
    public final int id;
    public final long timestamp;
    public final String name;
    public final long backgroundColor;
    public final long foregroundColor;

    public BookmarkInfo(int id, long timestamp, String name, long backgroundColor, long foregroundColor) {
        this.id = id;
        this.timestamp = timestamp;
        this.name = name;
        this.backgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;
    }
}
