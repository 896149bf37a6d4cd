/*
 * Until the line is placed, baseline holds the negated baseline shift; placing adds the line's top
 * and ascent to it. rect is the measured text box.
 */
package reader.core.text.region;

import android.graphics.Paint;

/** A word, or the part of one that fits on a line; link is its target when it stands in a link. */
public final class WordElement extends LayoutElement {
    public final String text;
    public final Paint paint;
    public int baseline;
    public String link;
    public byte linkKind;

    public WordElement(String text, Paint paint) {
        this.text = text;
        this.paint = paint;
    }
}
