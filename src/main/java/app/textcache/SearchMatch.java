/*
 * One search hit, given as a paragraph, an offset within it and a length, ordered by paragraph and
 * then by offset.
 */
package app.textcache;

public class SearchMatch implements Comparable<SearchMatch> {
    public final int paragraph;
    public final int offset;
    public final int length;

    public SearchMatch(int paragraph, int offset, int length) {
        this.paragraph = paragraph;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public int compareTo(SearchMatch searchMatch) {
        // The subtraction gives the order: paragraph 3 against 5 gives -2, so the first sorts
        // earlier, and equal paragraphs fall back to the offset difference.
        int diff = paragraph - searchMatch.paragraph;
        return diff == 0 ? offset - searchMatch.offset : diff;
    }

    @Override
    public String toString() {
        return paragraph + " " + offset + " " + length;
    }
}
