/*
 * Mutable record of one book file: its id, path, title, language, encoding and authors, filled in
 * by whatever reads the file's format. BookCodec turns it to and from a string, and copyFrom
 * overwrites one instance with another.
 */
package app.book;

import java.util.ArrayList;
import java.util.List;

/**
 * A book file and what its format says of it. The id keys what is saved per book (its place), so
 * each file has its own.
 */
public final class Book {
    public long id;
    public String path;
    public String title;
    public String language;
    /** The text encoding of the file, when the format has one. */
    public String encoding;
    public final List<Author> authors = new ArrayList<>();

    public Book(long id, String path) {
        this.id = id;
        this.path = path;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public String getLanguage() {
        return language;
    }

    public String getEncoding() {
        return encoding;
    }

    public List<Author> authors() {
        return authors;
    }

    /**
     * Replaces every field with the other book's. The authors list is final, so it is cleared and
     * refilled, and the Author objects are shared rather than copied.
     */
    public void copyFrom(Book book) {
        id = book.id;
        path = book.path;
        title = book.title;
        language = book.language;
        encoding = book.encoding;
        authors.clear();
        authors.addAll(book.authors);
    }
}
