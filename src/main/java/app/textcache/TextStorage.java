/*
 * Reads book text through a content provider whose URI is the app package plus ".text", with the
 * query name as the last path segment. TextStorage opens a BookIndex for each model and reads
 * labels and book metadata. Each BookIndex fetches its lengths and kinds arrays once, decodes
 * paragraphs row by row into ParagraphElement objects that it keeps in a cache, and runs searches.
 * The TextStorage methods and the lazy loaders lock the TextStorage instance, while paragraph
 * reads and searches lock their own BookIndex.
 */
package app.textcache;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.base.storage.Storage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.zenvovel.format.BookException;
import org.zenvovel.format.BookFormatException;
import org.zenvovel.format.BookNotOpenableException;
import org.zenvovel.image.FileImage;
import org.zenvovel.text.BookLoadingInProgressException;

import app.book.Book;
import app.book.BookCodec;
import app.events.AppInfo;
import app.toc.TableOfContents;
import app.common.json.Json;
import util.cache.LruMap;

public final class TextStorage {
    /**
     * Holds the application context taken from the argument, which serves all resolver queries,
     * the URI authority and the storage path.
     */
    public final Context context;

    public TextStorage(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Runs the model query for the paragraph count. A row with an error column is turned back into
     * the matching BookException by comparing simple class names, and an unknown error name gives
     * null. Any other exception, including one from a null cursor, is printed and gives null.
     */
    public synchronized BookIndex readBookIndex(String modelId) throws BookException {
        try (Cursor cursor = query("model", modelId)) {
            cursor.moveToFirst();
            final int errorIndex = cursor.getColumnIndex("error");
            if (errorIndex >= 0) {
                if (BookFormatException.class.getSimpleName().equals(cursor.getString(errorIndex))) {
                    throw new BookFormatException(cursor.getString(cursor.getColumnIndex("message")));
                } else if (BookNotOpenableException.class.getSimpleName().equals(cursor.getString(errorIndex))) {
                    throw new BookNotOpenableException(cursor.getString(cursor.getColumnIndex("message")));
                } else if (BookLoadingInProgressException.class.getSimpleName().equals(cursor.getString(errorIndex))) {
                    throw new BookLoadingInProgressException();
                } else {
                    return null;
                }
            }
            return new BookIndex(modelId, cursor.getInt(cursor.getColumnIndex("size")));
        } catch (BookException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Any Throwable, BookException included, becomes null.
     */
    public synchronized BookIndex tryReadBookIndex(String modelId) {
        try {
            return readBookIndex(modelId);
        } catch (Throwable t) {
            return null;
        }
    }

    // tries the content provider up to five times until it returns a cursor
    public final Cursor query(String queryId, String... args) {
        // The retries follow each other at once with no pause, and null is returned if all five
        // attempts give null.
        for (int i = 0; i < 5; ++i) {
            // The query id sets the URI path, and args go as selection arguments with an empty
            // projection and no selection or sort order.
            final Cursor c = context.getContentResolver().query(buildContentUri(queryId), new String[0], null, args, null);
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    /**
     * Encodes the book, sends it as the read_metainfo argument, decodes the returned book column
     * and copies it into the given book. A null decode, a null cursor or a missing column gives
     * false, and the book is then left unchanged.
     */
    public synchronized boolean readMetaInfo(Book book) {
        try (Cursor cursor = query("read_metainfo", new BookCodec().encode(book))) {
            cursor.moveToFirst();
            final Book b = new BookCodec().decode(cursor.getString(cursor.getColumnIndexOrThrow("book")));
            if (b != null) {
                book.copyFrom(b);
            } else {
                return false;
            }
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    /**
     * Sends the encoded book as the only argument of set_book. A null cursor is accepted because
     * try-with-resources skips closing a null resource.
     */
    public synchronized void setBook(Book book) {
        // Only the provider-side effect of the query matters; the cursor is not read, only closed.
        try (Cursor cursor = query("set_book", new BookCodec().encode(book))) {
        }
    }

    /**
     * A view of one model in the provider. It is an inner class, so it uses the enclosing context
     * and query method. size comes from readBookIndex, and the other data is fetched on demand.
     */
    public final class BookIndex {
        public final String modelId;
        public final int size;
        /**
         * Volatile, so a filled array stored by one thread is seen by others. paragraphIndexAt
         * depends on Arrays.binarySearch, which needs the array sorted in ascending order.
         */
        public volatile int[] lengths;
        /**
         * Only readParagraphs touches this map, so the BookIndex monitor guards it.
         */
        public LruMap<Integer, List<ParagraphElement>> paragraphCache = new LruMap<>(100);
        /**
         * One byte per row of the kinds query, indexed by paragraph in getKind.
         */
        public volatile byte[] kinds;

        public BookIndex(String modelId, int size) {
            this.modelId = modelId;
            this.size = size;
        }

        public Context getContext() {
            return context;
        }

        /**
         * Returns the first index whose entry is at least the given value. With lengths {10, 25,
         * 40}, value 25 gives 1 by an exact hit, 12 gives insertion point 1, 0 gives 0, and 50
         * gives 3, which equals the array length.
         */
        public final int paragraphIndexAt(int index) {
            loadLengths();
            int ip = Arrays.binarySearch(lengths, index);
            if (ip < 0) {
                // binarySearch returns -(insertionPoint) - 1 on a miss, so -2 becomes 1.
                ip = -ip - 1;
            }
            return ip;
        }

        /**
         * Reads column 0 of each lengths row in row order. It locks the enclosing TextStorage, the
         * same monitor as its synchronized methods. A null cursor makes getCount throw, which
         * leaves lengths null, so a later call tries again.
         */
        public final void loadLengths() {
            // The null check is outside the lock, so concurrent first calls may each run the
            // query. The array is published only once filled, so no caller reads its zeros.
            if (lengths == null) {
                synchronized (TextStorage.this) {
                    try (Cursor cursor = query("lengths", modelId)) {
                        final int[] lens = new int[cursor.getCount()];
                        // The cursor starts before the first row, so the first moveToNext lands on
                        // row 0.
                        for (int i = 0; cursor.moveToNext(); ++i) {
                            lens[i] = cursor.getInt(0);
                        }
                        lengths = lens;
                    }
                }
            }
        }

        /**
         * A negative ip or an empty array gives 0. An ip past the end is clamped, so with three
         * entries ip 7 reads lengths[2].
         */
        public int getLength(int ip) {
            loadLengths();
            return ip >= 0 && lengths.length != 0 ? lengths[Math.min(ip, lengths.length - 1)] : 0;
        }

        /**
         * A cache hit returns the same list object. A miss queries para with the model id and
         * paragraph number and maps each row's type code to an element. Unknown codes are skipped.
         * Any failure returns an empty list that is not cached, so the next call queries again.
         */
        public synchronized List<ParagraphElement> readParagraphs(int paragraphNo) {
            final List<ParagraphElement> cached = paragraphCache.get(paragraphNo);
            if (cached != null) {
                return cached;
            }
            try (Cursor cursor = query("para", modelId, String.valueOf(paragraphNo))) {
                final List<ParagraphElement> paragraph = new ArrayList<>(cursor.getCount());
                final int typeIdx = cursor.getColumnIndex("type");
                final int textIdx = cursor.getColumnIndex("text");
                final int numberIdx = cursor.getColumnIndex("number");
                while (cursor.moveToNext()) {
                        // Each row type equals the getType value of the element it makes, so row
                        // type 2 becomes LINE_BREAK, whose type is 2.
                        switch (cursor.getInt(typeIdx)) {
                            default:
                                break;
                            case 0:
                                paragraph.add(new TextElement(cursor.getString(textIdx), cursor.getInt(numberIdx)));
                                break;
                            case 1:
                                // low 16 bits hold the size, bit 16 is the flag
                                int number = cursor.getInt(numberIdx);
                                // For example, number 0x00010040 gives size 64 and scaled true.
                                // The short cast keeps the low 16 bits as a signed value.
                                paragraph.add(new ImageElement(cursor.getString(textIdx), (short) number, (number & 0x00010000) == 0x00010000));
                                break;
                            case 2:
                                paragraph.add(ParagraphElement.LINE_BREAK);
                                break;
                            case 3:
                                paragraph.add(ParagraphElement.PAGE_BREAK);
                                break;
                            case 4:
                                paragraph.add(new ShortValue((short) cursor.getInt(numberIdx)));
                                break;
                            case 5:
                                paragraph.add(ParagraphElement.NEW_SECTION);
                                break;
                            case 6:
                                // Codes 6 and 8 share BoundaryMark, and the boolean picks which of
                                // the two types it reports.
                                paragraph.add(new BoundaryMark((byte) cursor.getInt(numberIdx), true));
                                break;
                            case 7:
                                int style = cursor.getInt(numberIdx);
                                // The high byte is flags and the low byte is level, so 0x0203
                                // gives flags 2 and level 3. Bits above 15 drop out in the byte
                                // cast.
                                paragraph.add(new StyledText((byte) (style >> 8), (byte) (style & 0xFF), cursor.getString(textIdx)));
                                break;
                            case 8:
                                paragraph.add(new BoundaryMark((byte) cursor.getInt(numberIdx), false));
                                break;
                            case 9:
                                // A null parse result is dropped, and no element is added for that
                                // row.
                                final TextStyle textStyle = TextStyle.fromJson(cursor.getString(textIdx));
                                if (textStyle != null) {
                                    paragraph.add(textStyle);
                                }
                                break;
                            case 10:
                                paragraph.add(ParagraphElement.EMPTY_LINE);
                                break;
                            case 11:
                                paragraph.add(new IntValue(cursor.getInt(numberIdx)));
                                break;
                            case 12:
                                // The cast to Map is checked at run time, so JSON that is not an
                                // object throws ClassCastException. The catch below then returns
                                // an empty list.
                                paragraph.add(new MapParagraph((Map<String, String>) Json.parse(cursor.getString(textIdx))));
                                break;
                            case 13:
                                paragraph.add(ParagraphElement.SPACE);
                                break;
                            case 14:
                                paragraph.add(ParagraphElement.NON_BREAKABLE_SPACE);
                                break;
                        }
                }
                // Only a list decoded without error is stored.
                paragraphCache.put(paragraphNo, paragraph);
                return paragraph;
            } catch (Throwable t) {
                return Collections.emptyList();
            }
        }

        /**
         * Loads kinds once, the same way loadLengths fills lengths. paragraphIndex is not
         * range-checked, so a value outside the array throws ArrayIndexOutOfBoundsException.
         */
        public byte getKind(int paragraphIndex) {
            if (kinds == null) {
                synchronized (TextStorage.this) {
                    try (Cursor cursor = query("kinds", modelId)) {
                        // Published only once filled, as lengths is.
                        final byte[] kindsCopy = new byte[cursor.getCount()];
                        for (int i = 0; cursor.moveToNext(); ++i) {
                            // The byte cast keeps the low 8 bits of each value.
                            kindsCopy[i] = (byte) cursor.getInt(0);
                        }
                        kinds = kindsCopy;
                    }
                }
            }
            return kinds[paragraphIndex];
        }

        /**
         * Sends the word and ignoreCase as "true" or "false". It reads columns 0, 1 and 2 as
         * paragraph, offset and length, in provider order. Any failure gives an empty list.
         */
        public synchronized List<SearchMatch> search(String word, boolean ignoreCase) {
            try (Cursor cursor = query("search", modelId, word, String.valueOf(ignoreCase))) {
                List<SearchMatch> result = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    result.add(new SearchMatch(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)));
                }
                return result;
            } catch (Throwable t) {
                return Collections.emptyList();
            }
        }
    }

    /**
     * Returns null when the row has an error column. A null cursor or a missing column is printed
     * and also gives null.
     */
    public synchronized ModelLabel readLabel(String id) {
        try (Cursor cursor = query("label", id)) {
            cursor.moveToFirst();
            if (cursor.getColumnIndex("error") < 0) {
                return new ModelLabel(cursor.getString(cursor.getColumnIndex("model")), cursor.getInt(cursor.getColumnIndex("para")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The constants are single shared ControlElement instances for the types that carry no data,
     * and every decoded paragraph reuses them.
     */
    public interface ParagraphElement {
        int getType();

        ParagraphElement LINE_BREAK = new ControlElement(2);
        ParagraphElement PAGE_BREAK = new ControlElement(3);
        ParagraphElement NEW_SECTION = new ControlElement(5);
        ParagraphElement EMPTY_LINE = new ControlElement(10);
        ParagraphElement SPACE = new ControlElement(13);
        ParagraphElement NON_BREAKABLE_SPACE = new ControlElement(14);
    }

    public static final class ControlElement implements ParagraphElement {
        public final int type;

        public ControlElement(int type) {
            this.type = type;
        }

        @Override
        public int getType() {
            return type;
        }
    }

    /**
     * Row type 0, holding the text column and the number column as given.
     */
    public static final class TextElement implements ParagraphElement {
        public final String text;
        public final int number;

        public TextElement(String text, int number) {
            this.text = text;
            this.number = number;
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    public static final class IntValue implements ParagraphElement {
        public final int value;

        public IntValue(int value) {
            this.value = value;
        }

        @Override
        public int getType() {
            return 11;
        }
    }

    /**
     * path is the text column, and loadImage passes it to FileImage.fromJson on every call without
     * keeping the result.
     */
    public static final class ImageElement implements ParagraphElement {
        public final String path;
        public final short size;
        public final boolean scaled;

        public ImageElement(String path, short size, boolean scaled) {
            this.path = path;
            this.size = size;
            this.scaled = scaled;
        }

        @Override
        public int getType() {
            return 1;
        }

        public FileImage loadImage(Context context) {
            return FileImage.fromJson(context, path);
        }
    }

    /**
     * Row type 4, holding the number column cast to short.
     */
    public static final class ShortValue implements ParagraphElement {
        public final short value;

        public ShortValue(short value) {
            this.value = value;
        }

        @Override
        public int getType() {
            return 4;
        }
    }

    public static final class BoundaryMark implements ParagraphElement {
        /**
         * Opening versus closing is carried by the type, 6 or 8, taken from starting. value
         * holds the kind byte read from the number column.
         */
        public final byte value;
        public final int type;

        public BoundaryMark(byte value, boolean starting) {
            this.value = value;
            this.type = starting ? 6 : 8;
        }

        @Override
        public int getType() {
            return type;
        }
    }

    /**
     * Row type 7. Its two bytes come from the packed number column.
     */
    public static final class StyledText implements ParagraphElement {
        public final byte styleFlags;
        public final byte styleLevel;
        public final String text;

        public StyledText(byte styleFlags, byte styleLevel, String text) {
            this.styleFlags = styleFlags;
            this.styleLevel = styleLevel;
            this.text = text;
        }

        @Override
        public int getType() {
            return 7;
        }
    }

    /**
     * Row type 12, holding the map parsed from the text column.
     */
    public static final class MapParagraph implements ParagraphElement {
        public final Map<String, String> values;

        public MapParagraph(Map<String, String> values) {
            this.values = values;
        }

        @Override
        public int getType() {
            return 12;
        }
    }

    public final Uri buildContentUri(String queryId) {
        return Uri.parse("content://" + AppInfo.get(context).getPackageName() + ".text/" + queryId);
    }

    /**
     * Opens the TOC path under the storage base path, and any exception is printed and gives null.
     */
    public TableOfContents openTableOfContents() {
        try {
            return TableOfContents.open(Storage.from(context).getBasePath() + "/TOC");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
