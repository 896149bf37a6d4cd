package format.book.reader;

import android.content.Context;

import org.zenvovel.format.BookException;
import org.zenvovel.format.BookNotOpenableException;

import app.book.Book;
import app.textcache.TextStorage;

/** Opens a book file: the text provider parses it and tells its title, authors and language. */
public final class BookReader {
    public static Book open(String path, Context context, long id) throws BookException {
        final Book book = new Book(id, path);
        if (!new TextStorage(context).readMetaInfo(book)) {
            throw new BookNotOpenableException("Cannot open " + path);
        }
        return book;
    }
}
