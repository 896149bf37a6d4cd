/*
 * Page element that reacts to taps on words lying in the page's selected region by calling the
 * widget's onTextSelected.
 */
package app.books.core.widget;

import android.graphics.Point;

import org.zenvovel.text.widget.TextWidget;

import app.region.Region;
import reader.core.text.region.LayoutElement;
import reader.core.text.region.WordElement;
import reader.core.text.widget.PageElement;

/** A tap on the selected text shows what can be done with it again. */
public final class SelectOptionsElement extends PageElement {
    public SelectOptionsElement(TextWidget widget) {
        super(widget, WordElement.class);
    }

    @Override
    public boolean accepts(LayoutElement element) {
        final Region region = widget.currentPage.getSelectedRegion();
        // Needs a WordElement (checked by super), an existing selection, and the word's rect
        // centre at zero distance from that region.
        return super.accepts(element) && region != null && region.distanceTo(element.rect.centerX(), element.rect.centerY()) == 0;
    }

    @Override
    public void apply(LayoutElement element, Point point) {
        widget.onTextSelected();
    }
}
