/*
 * A range that carries its text and an optional region, and uses the text as its label.
 * TextPage.text builds one with a null region, and getSelection builds one with the shown page's
 * region.
 */
package reader.core.text.view;

import app.region.Region;
import app.textcache.Position;
import app.textcache.Range;

/** A range of a model with its text, and the region it covers on the page shown (or null). */
public final class SelectedText extends Range {
    public final String text;
    public final Region region;

    public SelectedText(Position start, Position end, String text, Region region) {
        super(start, end);
        this.text = text;
        this.region = region;
    }

    public String getText() {
        return text;
    }

    @Override
    public String getLabel() {
        return text;
    }
}
