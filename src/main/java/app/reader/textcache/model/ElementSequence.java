/*
 * Stores one paragraph as two parallel lists, a type code and a value per entry. The lists are
 * filled by add and its wrappers and read back in order through ElementIterator, or joined by
 * getText.
 */
package app.reader.textcache.model;

import java.util.ArrayList;
import java.util.List;

import app.textcache.TextStorage.ParagraphElement;

/**
 * One paragraph of a book model, as a format parser builds it and TextCursor serves it. Its
 * entries are text runs (TEXT), elements that reach the client as they are (under their own type
 * code; images under IMAGE, since TEXT takes theirs) and custom entries named by an id (CUSTOM).
 *
 * kind is the paragraph's block style, served by the "kinds" query. The same style kinds are the
 * value of the BoundaryMark that opens and closes an inline style, and the level of the
 * StyledText(0, kind, target) that opens a link (closed by BoundaryMark(kind, false)); target is
 * a label for readLabel, or a web address for EXTERNAL_LINK.
 */
public final class ElementSequence {
    public static final int TEXT = 1;
    public static final int CUSTOM = 13;
    public static final int IMAGE = 14;

    // Style kinds: blocks, then inline styles, then links.
    public static final byte REGULAR = 0, TITLE = 1, SUBTITLE = 2, EPIGRAPH = 3, VERSE = 4, CITE = 5, AUTHOR = 6, DATE = 7;
    public static final byte CODE = 8, EMPHASIS = 9, STRONG = 10, STRIKETHROUGH = 11, SUB = 12, SUP = 13;
    public static final byte FOOTNOTE = 14, INTERNAL_LINK = 15, EXTERNAL_LINK = 16;

    public final byte kind;
    /**
     * types and values always grow together in add, so index i of one matches index i of the
     * other.
     */
    public final List<Integer> types = new ArrayList<>();
    public final List<Object> values = new ArrayList<>();

    public ElementSequence(byte kind) {
        this.kind = kind;
    }

    public void add(int type, Object value) {
        types.add(type);
        values.add(value);
    }

    public void addText(String text) {
        add(TEXT, text);
    }

    public void addElement(ParagraphElement element) {
        // Element type 1 is stored under IMAGE (14); any other type code is kept as the element
        // reports it.
        add(element.getType() == 1 ? IMAGE : element.getType(), element);
    }

    /** The text runs joined: word numbers and search offsets count in it. */
    public String getText() {
        final StringBuilder text = new StringBuilder();
        // Only TEXT entries count: text "Hello ", an image, then text "world" give "Hello world".
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i) == TEXT) {
                text.append((String) values.get(i));
            }
        }
        return text.toString();
    }

    public ElementIterator iterator() {
        return new ElementIterator();
    }

    public final class ElementIterator {
        /**
         * Starts before the first entry; the getters are valid only after next has returned true.
         */
        public int index = -1;

        public boolean next() {
            return ++index < types.size();
        }

        public int getType() {
            return types.get(index);
        }

        public ParagraphElement getElement() {
            return (ParagraphElement) values.get(index);
        }

        public char[] getTextData() {
            // Copies the run into a new array on each call.
            return ((String) values.get(index)).toCharArray();
        }

        public int getTextOffset() {
            // Always 0, since each array from getTextData holds exactly its own run.
            return 0;
        }

        public int getTextLength() {
            return ((String) values.get(index)).length();
        }

        /**
         * The value of a CUSTOM entry is its id string.
         */
        public String getCustomId() {
            return (String) values.get(index);
        }
    }
}
