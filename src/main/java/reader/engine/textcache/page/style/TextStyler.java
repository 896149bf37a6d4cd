/*
 * Static helpers that apply colour settings to the widget. One sets the profile by name, one
 * copies its background to the view as an opaque colour, and one hides the navigation buttons when
 * the position changes.
 */
package reader.engine.textcache.page.style;

import org.zenvovel.text.widget.TextWidget;

import app.widget.highlight.NavigationButtons;

/** Colours of the widget. */
public final class TextStyler {
    public static void applyColorProfile(TextWidget widget, String name) {
        widget.setColorProfileName(name);
    }

    /** The view's own background follows the profile, seen while a page is not painted yet. */
    public static void update(TextWidget widget) {
        widget.setBackgroundColor((int) widget.getColorProfile().backgroundColor.getValue() | 0xFF000000);
    }

    /** A panel shown over the old page goes. */
    public static void updatePosition(TextWidget widget) {
        NavigationButtons.hideButtons(widget);
    }
}
