/*
 * Base of the laid-out items. Layout writes the box and the three position fields, and getPosition
 * makes a new FixedPosition from them on every call.
 */
package reader.core.text.region;

import android.graphics.Rect;

import app.textcache.FixedPosition;

/**
 * Something laid out on a page: the box it takes and where it stands in the model (paragraph,
 * element of the paragraph and its first character).
 */
public abstract class LayoutElement {
    public final Rect rect = new Rect();
    public int paragraph;
    public int word;
    public int character;

    public FixedPosition getPosition() {
        return new FixedPosition(paragraph, word, character);
    }
}
