/*
 * Binds the five text settings of one named style to options in the config store. Each option is
 * created once in the constructor, with its default and, for numbers, its range.
 */
package reader.core.text.view.style;

import android.content.Context;

import app.config.BooleanOption;
import app.config.IntOption;
import app.config.ProviderConfigStore;
import app.config.StringOption;

/**
 * The reader's text settings, kept in the config store under the style's name: whether a book's
 * top-level styles apply, alignment (1 left, 2 right, 3 centre, 4 justified, as Alignment's
 * codes), line spacing in tenths of the font size, font family and font size (sp).
 */
public final class BaseStyle {
    public final BooleanOption useBookStyles;
    public final IntOption alignment;
    public final IntOption lineSpacing;
    public final StringOption fontFamily;
    public final IntOption fontSize;

    public BaseStyle(Context context, String name) {
        final ProviderConfigStore store = ProviderConfigStore.getInstance(context);
        useBookStyles = store.booleanOption(name, "useBookStyles", true);
        // The numbers read as lowest, highest and default: alignment 1 to 4 defaulting to 4
        // (justified), and line spacing 5 to 30 defaulting to 12, which is 1.2 times the font
        // size.
        alignment = store.intOption(name, "alignment", 1, 4, 4);
        lineSpacing = store.intOption(name, "lineSpacing", 5, 30, 12);
        fontFamily = store.stringOption(name, "fontFamily", "PT Sans");
        fontSize = store.intOption(name, "fontSize", 6, 72, 18);
    }
}
