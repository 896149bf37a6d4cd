/*
 * Holds the layout options as int options of the group "Layout" in the context's config store, and
 * shares one instance between callers.
 */
package reader.core.paint.settings;

import android.content.Context;

import app.config.IntOption;
import app.config.ProviderConfigStore;

/**
 * How pages are laid out: the page mode (2 a single page without scrolling, 3 with a clock
 * footer, 4 with a progress footer) and the four page margins in pixels.
 */
public final class LayoutSettings {
    private static LayoutSettings instance;

    public final IntOption pageMode;
    public final IntOption leftMargin, rightMargin, topMargin, bottomMargin;

    private LayoutSettings(Context context) {
        final ProviderConfigStore store = ProviderConfigStore.getInstance(context);
        pageMode = store.intOption("Layout", "pageMode", 0, 4, 4);
        leftMargin = store.intOption("Layout", "leftMargin", 0, 1000, 20);
        rightMargin = store.intOption("Layout", "rightMargin", 0, 1000, 20);
        topMargin = store.intOption("Layout", "topMargin", 0, 1000, 20);
        bottomMargin = store.intOption("Layout", "bottomMargin", 0, 1000, 20);
    }

    /**
     * The kept instance is rebuilt whenever the store for the context is not the one its options
     * were made from, so the options always belong to the current store. The method is
     * synchronized so that two threads cannot build it at once.
     */
    public static synchronized LayoutSettings get(Context context) {
        if (instance == null || instance.pageMode.owner != ProviderConfigStore.getInstance(context)) {
            instance = new LayoutSettings(context);
        }
        return instance;
    }
}
