/*
 * Serves a parsed book's text to other components as content-provider queries. read_metainfo
 * parses a book synchronously on the single loader thread and returns its re-encoded metadata.
 * set_book submits a parse that also writes the table of contents, and keeps that Future as the
 * current book. The other queries reach the book through book(), which fails at once while the
 * parse is unfinished instead of blocking. Because every parse runs on the one loader thread,
 * parsed needs no locking, and a book read for metadata is not parsed again when it is selected.
 */
package org.zenvovel.text.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zenvovel.format.BookException;
import org.zenvovel.format.BookFormatException;
import org.zenvovel.format.BookNotOpenableException;
import org.zenvovel.format.FormatParser;
import org.zenvovel.text.BookLoadingInProgressException;

import app.base.storage.Storage;
import app.book.Book;
import app.book.BookCodec;
import app.cursor.ByteArrayCursor;
import app.cursor.IntArrayCursor;
import app.cursor.ValuesCursor;
import app.reader.textcache.model.BookText;
import app.reader.textcache.model.ElementSequence;
import app.textcache.ModelLabel;
import app.textcache.SearchMatch;
import app.textcache.SearchResultCursor;
import app.textcache.TextCursor;

/**
 * The text of the selected book, at authority package name plus ".text", for TextStorage. The
 * URI's last segment names the query and the selection args are its arguments; a failure comes
 * back as ValuesCursor.fromThrowable. A book is parsed by the parser for its format on one loader
 * thread, and the last one parsed is kept, so set_book after read_metainfo parses nothing again.
 */
public final class TextProvider extends ContentProvider {
    /**
     * A single thread serializes every parse, which is what lets parsed go without
     * synchronization.
     */
    public static final ExecutorService loader = Executors.newSingleThreadExecutor();

    /** The last book parsed; read and written on the loader thread only. */
    public BookText parsed;
    /** The selected book: set_book starts it, the other queries read it. */
    public volatile Future<BookText> current;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        try {
            // A URI with no path segment gives null here, and switching on null throws; the
            // Exception handler then returns it as a failure cursor.
            switch (uri.getLastPathSegment()) {
                case "read_metainfo": {
                    final Book book = new BookCodec().decode(args[0]);
                    // Blocks the calling thread until the loader finishes, including any set_book
                    // parse queued before this one.
                    final BookText text = loader.submit(() -> parse(book)).get();
                    return new ValuesCursor(new String[]{"book"}, new Object[]{new BookCodec().encode(text.book)});
                }
                case "set_book": {
                    final Book book = new BookCodec().decode(args[0]);
                    final String tocPath = Storage.from(getContext()).getBasePath() + "/TOC";
                    // Returns at once, and the new Future replaces the previous selection before
                    // it has parsed.
                    current = loader.submit(() -> {
                        // A book that fails to parse leaves no table of contents of the one before.
                        new File(tocPath).delete();
                        final BookText text = parse(book);
                        // Written only after a successful parse, so the file always belongs to the
                        // current book.
                        text.toc.write(tocPath);
                        return text;
                    });
                    // An empty cursor only acknowledges the request.
                    return new ValuesCursor(new String[0], new Object[0]);
                }
                case "model":
                    return new ValuesCursor(new String[]{"size"}, new Object[]{model(args[0]).size()});
                case "lengths": {
                    final List<ElementSequence> model = model(args[0]);
                    final int[] lengths = new int[model.size()];
                    // The lengths are cumulative: lengths[i] is the text length of paragraphs 0
                    // through i, so paragraphs of 5, 0 and 3 characters give 5, 5, 8.
                    for (int i = 0, total = 0; i < lengths.length; i++) {
                        total += model.get(i).getText().length();
                        lengths[i] = total;
                    }
                    return new IntArrayCursor(lengths);
                }
                case "kinds": {
                    final List<ElementSequence> model = model(args[0]);
                    final byte[] kinds = new byte[model.size()];
                    for (int i = 0; i < kinds.length; i++) {
                        // One kind byte per paragraph, such as REGULAR or TITLE.
                        kinds[i] = model.get(i).kind;
                    }
                    return new ByteArrayCursor(kinds);
                }
                case "para":
                    // args[1] is the paragraph index; the book's language is passed to the cursor
                    // along with the paragraph.
                    return new TextCursor(getContext(), model(args[0]).get(Integer.parseInt(args[1])), book().book.language);
                case "search":
                    // args[1] is the search text and args[2] is "true" for a case-insensitive
                    // search; Boolean.parseBoolean treats any other value, even null, as false.
                    return new SearchResultCursor(search(model(args[0]), args[1], Boolean.parseBoolean(args[2])));
                case "label": {
                    final ModelLabel label = book().labels.get(args[0]);
                    if (label == null) {
                        // An unknown label is reported as a failure cursor, not as null.
                        throw new NoSuchElementException("No label " + args[0]);
                    }
                    return new ValuesCursor(new String[]{"model", "para"}, new Object[]{label.model, label.paragraph});
                }
                default:
                    // An unknown query returns null rather than a failure cursor.
                    return null;
            }
        } catch (ExecutionException e) {
            // Failures inside a parse arrive wrapped by Future.get, so their cause is what gets
            // reported.
            return ValuesCursor.fromThrowable(e.getCause());
        } catch (Exception e) {
            return ValuesCursor.fromThrowable(e);
        }
    }

    /** Runs on the loader thread. */
    public BookText parse(Book book) throws Exception {
        // A cache hit needs both the same path and the same id; the last parsed text is then
        // returned as it is.
        if (parsed != null && parsed.book.path.equals(book.path) && parsed.book.id == book.id) {
            return parsed;
        }
        if (!new File(book.path).canRead()) {
            throw new BookNotOpenableException("Cannot read " + book.path);
        }
        final FormatParser parser = FormatParser.forPath(book.path);
        // Images are kept in the cache directory under a folder named by the book id in hex, e.g.
        // id 255 gives images/ff.
        final BookText text = new BookText(book, new File(getContext().getCacheDir(), "images/" + Long.toHexString(book.id)));
        try {
            parser.parse(text);
        } catch (BookException e) {
            throw e;
        } catch (Exception e) {
            throw new BookFormatException(e.toString());
        }
        text.toc.title = book.title;
        // Cached only after a successful parse, so a failing book is parsed again on every
        // request.
        parsed = text;
        return text;
    }

    public BookText book() throws Exception {
        // Read once into a local, so the checks and get use the same Future even if set_book
        // replaces it meanwhile.
        final Future<BookText> selected = current;
        if (selected == null) {
            throw new BookNotOpenableException("No book is selected");
        } else if (!selected.isDone()) {
            throw new BookLoadingInProgressException();
        }
        // The Future is done, so get does not block; a failed parse throws ExecutionException,
        // which query unwraps.
        return selected.get();
    }

    /** The main text for a null id, else the model of that name. */
    public List<ElementSequence> model(String id) throws Exception {
        final List<ElementSequence> model = book().models.get(id);
        if (model == null) {
            throw new BookNotOpenableException("No model " + id);
        }
        return model;
    }

    public static List<SearchMatch> search(List<ElementSequence> model, String word, boolean ignoreCase) {
        // LITERAL makes the word match as plain text, so characters like '.' or '(' have no regex
        // meaning; UNICODE_CASE extends case folding beyond ASCII.
        final Pattern pattern = Pattern.compile(word, Pattern.LITERAL | (ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0));
        final List<SearchMatch> matches = new ArrayList<>();
        for (int i = 0; i < model.size(); i++) {
            final Matcher matcher = pattern.matcher(model.get(i).getText());
            // Matches are found left to right without overlap and recorded as paragraph, start and
            // length, e.g. "ab" in "xabab" gives starts 1 and 3.
            while (matcher.find()) {
                matches.add(new SearchMatch(i, matcher.start(), matcher.end() - matcher.start()));
            }
        }
        return matches;
    }

    /**
     * Inserts, updates, deletes and types are not supported; these methods return null or 0.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
