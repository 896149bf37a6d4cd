/*
 * Builds a short excerpt that starts at a position by calling TextPage.text with no end position
 * and a word limit.
 */
package reader.core.text.view.snippet;

import reader.core.text.view.SelectedText;
import reader.core.text.view.TextPage;
import reader.core.text.view.TextPosition;

public final class SnippetBuilder {
    /** The first maxWords words of the model from the position on. */
    public static SelectedText build(TextPosition position, int maxWords) {
        return TextPage.text(position.index, position, null, maxWords);
    }
}
