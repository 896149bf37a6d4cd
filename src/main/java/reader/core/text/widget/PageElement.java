/*
 * Base for tap handlers. Each holds the widget it acts on and the LayoutElement class it handles;
 * accepts() checks that type and subclasses may narrow it further, then apply() runs the action.
 */
package reader.core.text.widget;

import android.graphics.Point;

import org.zenvovel.text.widget.TextWidget;

import reader.core.text.region.LayoutElement;

/** What the widget does when an element of a type is tapped. */
public abstract class PageElement {
    public final TextWidget widget;
    public final Class<? extends LayoutElement> type;

    public PageElement(TextWidget widget, Class<? extends LayoutElement> type) {
        this.widget = widget;
        this.type = type;
    }

    public boolean accepts(LayoutElement element) {
        return type.isInstance(element);
    }

    /** Acts on the tapped element; point is where, or null. */
    public abstract void apply(LayoutElement element, Point point);
}
