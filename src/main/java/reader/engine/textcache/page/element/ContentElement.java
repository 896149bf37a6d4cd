/*
 * Tap handler for words shown while the main page is not the current one, as when a note is shown.
 * It accepts word elements only then, and a tap sends the widget back to the main page.
 */
package reader.engine.textcache.page.element;

import android.graphics.Point;

import org.zenvovel.text.widget.TextWidget;

import reader.core.text.region.LayoutElement;
import reader.core.text.region.WordElement;
import reader.core.text.widget.PageElement;

/** A tap on the text of a note shown over the book goes back to the book. */
public final class ContentElement extends PageElement {
    public ContentElement(TextWidget widget) {
        super(widget, WordElement.class);
    }

    @Override
    public boolean accepts(LayoutElement element) {
        return super.accepts(element) && !widget.isMainPageCurrent();
    }

    @Override
    public void apply(LayoutElement element, Point point) {
        widget.returnToMainPage();
    }
}
