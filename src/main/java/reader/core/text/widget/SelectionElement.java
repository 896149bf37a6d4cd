/*
 * Mutable selection on a page: start and end positions that the widget can move, both starting at
 * the tapped element's position.
 */
package reader.core.text.widget;

import app.textcache.Position;
import reader.core.text.region.LayoutElement;
import reader.core.text.view.TextPage;

/** The selection of a page: from the start word to the end word, both included. */
public final class SelectionElement {
    public final TextPage page;
    public Position start, end;

    /** Selects the element's word alone (nothing for a null element, until the ends are set). */
    public SelectionElement(TextPage page, LayoutElement element) {
        this.page = page;
        // At first both ends are one and the same position object.
        start = end = element != null ? element.getPosition() : null;
    }
}
