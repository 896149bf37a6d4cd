/*
 * Integer codes that tell which social service a link names.
 */
package app.reader.textcache.link;

/** The value of the IntValue row that comes before a social link's text. */
public final class LinkType {
    public static final int TWITTER = 1;
    public static final int GOODREADS = 2;
}
