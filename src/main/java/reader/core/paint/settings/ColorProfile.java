/*
 * Defines the selectable colour profiles and builds one as five long config options bound to a
 * context's store. NAMES and COLORS match by index: row i of COLORS holds the defaults for
 * NAMES[i] in the order background, text, link, selection, cursor. current gives the option
 * holding the chosen name, get turns a name into a profile, and isDark reads the background
 * option's present value.
 */
package reader.core.paint.settings;

import android.content.Context;

import app.config.LongOption;
import app.config.ProviderConfigStore;
import app.config.StringOption;

/**
 * A named set of page colours, each a config option of the group "Colors:<name>" that defaults
 * to the profile's own: background, text, links, selection and the selection's cursor marks.
 */
public final class ColorProfile {
    public static final String[] NAMES = {"defaultLight", "defaultDark", "day", "night", "sepia", "sepiaContrast", "console", "wood", "pink"};
    private static final long[][] COLORS = {
            {0xFFFFFF, 0x202020, 0x1565C0, 0x90CAF9, 0x1E88E5},
            {0x1E1E1E, 0xD0D0D0, 0x64B5F6, 0x1565C0, 0x42A5F5},
            {0xF6F4EE, 0x1A1A1A, 0x0D47A1, 0xB3D4FC, 0x1976D2},
            {0x000000, 0x9E9E9E, 0x4F83CC, 0x263F6A, 0x4F83CC},
            {0xF4ECD8, 0x5B4636, 0x8A4B1C, 0xE0C9A0, 0xA0522D},
            {0xF4ECD8, 0x2B1B0E, 0x7A3410, 0xD8BC88, 0x8B4513},
            {0x000000, 0x33FF33, 0x66FFFF, 0x115511, 0x33FF33},
            {0x5D4030, 0xF3E2C7, 0xFFCC80, 0x8D6E53, 0xFFB74D},
            {0xFDE4EC, 0x5A1E35, 0xAD1457, 0xF8BBD0, 0xD81B60},
    };

    public final String name;
    public final LongOption backgroundColor, textColor, linkColor, selectionColor, cursorColor;

    private ColorProfile(ProviderConfigStore store, String name, long[] colors) {
        this.name = name;
        final String group = "Colors:" + name;
        backgroundColor = store.longOption(group, "background", colors[0]);
        textColor = store.longOption(group, "text", colors[1]);
        linkColor = store.longOption(group, "link", colors[2]);
        selectionColor = store.longOption(group, "selection", colors[3]);
        cursorColor = store.longOption(group, "cursor", colors[4]);
    }

    /** The option naming the profile in use. */
    public static StringOption current(Context context) {
        return ProviderConfigStore.getInstance(context).stringOption("Colors", "profile", NAMES[0]);
    }

    /** The profile of that name; an unknown name gives the first. */
    public static ColorProfile get(Context context, String name) {
        // The scan runs from the last name down and stops at index 0 without comparing it, so an
        // unknown or null name falls to NAMES[0].
        int i = NAMES.length - 1;
        while (i > 0 && !NAMES[i].equals(name)) {
            i--;
        }
        return new ColorProfile(ProviderConfigStore.getInstance(context), NAMES[i], COLORS[i]);
    }

    /** Whether text is light on dark, so a book's own colours are inverted. */
    public boolean isDark() {
        final long c = backgroundColor.getValue();
        // The background counts as dark when its three 8-bit channels sum below 384, an average
        // below 128; bits above the low 24 are ignored. Example: channels 0x80, 0x80, 0x7F sum to
        // 383 and count as dark, while 0x80 each sums to 384 and does not.
        return ((c >> 16 & 0xFF) + (c >> 8 & 0xFF) + (c & 0xFF)) < 384;
    }
}
