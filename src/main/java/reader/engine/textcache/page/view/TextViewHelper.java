/*
 * Static helpers: repaint passes straight to the widget, and updatePosition announces the widget's
 * content description only while accessibility is on.
 */
package reader.engine.textcache.page.view;

import android.view.accessibility.AccessibilityManager;

import org.zenvovel.text.widget.TextWidget;

public final class TextViewHelper {
    public static void repaint(TextWidget widget) {
        widget.repaint();
    }

    /** A screen reader reads the new page. */
    public static void updatePosition(TextWidget widget) {
        final AccessibilityManager manager = widget.getContext().getSystemService(AccessibilityManager.class);
        if (manager != null && manager.isEnabled()) {
            widget.announceForAccessibility(widget.getContentDescription());
        }
    }
}
