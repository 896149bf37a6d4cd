/*
 * Reacts to a bookmark element on a page by showing that bookmark's text in a long toast. The
 * superclass is given BookmarkLayoutElement as its element type, and apply ignores the point it
 * receives.
 */
package app.reader.view;

import android.widget.Toast;

import android.graphics.Point;

import reader.core.text.region.BookmarkLayoutElement;
import reader.core.text.region.LayoutElement;
import reader.core.text.widget.PageElement;

import org.zenvovel.text.widget.TextWidget;

public class BookInfoToast extends PageElement {
    public BookInfoToast(TextWidget widget) {
        super(widget, BookmarkLayoutElement.class);
    }

    @Override
    public void apply(LayoutElement node, Point info) {
        // Casts the node to BookmarkLayoutElement, the same class given to the superclass constructor.
        Toast.makeText(widget.getContext(), ((BookmarkLayoutElement) node).bookmark.getText(), Toast.LENGTH_LONG).show();
    }
}
