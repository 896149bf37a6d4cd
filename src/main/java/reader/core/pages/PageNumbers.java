/*
 * Builds a table of contents both as a tree and as a flat list in the order entries are added; get
 * searches the flat list.
 */
package reader.core.pages;

import java.util.ArrayList;
import java.util.List;

/** A table of contents: the book's title, the top-level entries, and every entry in reading order. */
public class PageNumbers {
    public String title;
    public final List<PageNumber> items = new ArrayList<>();
    public final List<PageNumber> entries = new ArrayList<>();

    public PageNumbers(String title) {
        this.title = title;
    }

    /** Adds entry under parent, or at the top level for a null parent. */
    public void add(PageNumber parent, PageNumber entry) {
        (parent != null ? parent.children : items).add(entry);
        entries.add(entry);
    }

    /** The entry whose part holds the paragraph: the last one starting at or before it, or null. */
    public PageNumber get(int paragraph) {
        PageNumber found = null;
        for (PageNumber entry : entries) {
            // Entries without a paragraph are skipped. Every entry is scanned, so the last match
            // in insertion order wins. Example: starts 0, 10 and 25 with paragraph 12 give the
            // entry at 10.
            if (entry.index != null && entry.index >= 0 && entry.index <= paragraph) {
                found = entry;
            }
        }
        return found;
    }

    public PageNumber findEntry(Integer paragraph) {
        // A null paragraph gives null instead of failing on unboxing.
        return paragraph != null ? get(paragraph) : null;
    }
}
