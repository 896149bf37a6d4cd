/*
 * Converts a Book to a JSON object string with keys id, path, title, language, encoding and
 * authors (names only), and decode rebuilds a Book from such a string.
 */
package app.book;

import app.common.json.Json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A Book as the one string that travels in a provider query, and back. */
public final class BookCodec {
    public String encode(Book book) {
        final Map<String, Object> map = new HashMap<>();
        // Stored as a long, which json-simple parses back as a Long, so the cast in decode holds.
        map.put("id", book.id);
        map.put("path", book.path);
        map.put("title", book.title);
        map.put("language", book.language);
        map.put("encoding", book.encoding);
        final List<String> authors = new ArrayList<>();
        for (Author author : book.authors) {
            authors.add(author.name);
        }
        map.put("authors", authors);
        return Json.serialize(map);
    }

    /** Returns null for a string that is no encoded book. */
    public Book decode(String text) {
        // Any bad input fails in here. Text that is not JSON makes map null, so map.get throws; a
        // missing id unboxes null; a missing authors list breaks the loop. Each such
        // RuntimeException ends in null.
        try {
            final Map<?, ?> map = (Map<?, ?>) Json.parse(text);
            final Book book = new Book((Long) map.get("id"), (String) map.get("path"));
            book.title = (String) map.get("title");
            book.language = (String) map.get("language");
            book.encoding = (String) map.get("encoding");
            for (Object name : (List<?>) map.get("authors")) {
                book.authors.add(new Author((String) name));
            }
            return book;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
