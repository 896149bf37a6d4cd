/*
 * A node of a table-of-contents tree: a label, an optional starting paragraph and the child nodes
 * that PageNumbers.add appends.
 */
package reader.core.pages;

import java.util.ArrayList;
import java.util.List;

/** One entry of a table of contents: its label, the paragraph it starts at, and its sub-entries. */
public class PageNumber {
    public final String label;
    /** The paragraph of the main text; null or -1 for none. */
    public final Integer index;
    public final List<PageNumber> children = new ArrayList<>();

    public PageNumber(String label, Integer index) {
        this.label = label;
        this.index = index;
    }
}
