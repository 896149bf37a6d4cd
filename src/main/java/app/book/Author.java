/*
 * Holds one author of a Book, known only by a name string.
 */
package app.book;

public final class Author {
    public final String name;

    public Author(String name) {
        this.name = name;
    }
}
