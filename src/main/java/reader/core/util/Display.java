/*
 * Reads the screen density into a new object on every get() call and converts dp sizes to pixels
 * with it.
 */
package reader.core.util;

import android.content.Context;

/** Sizes that depend on the screen. */
public final class Display {
    public final float density;

    private Display(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public static Display get(Context context) {
        return new Display(context);
    }

    /** The size of a finger's touch: 48 dp in pixels. */
    public int getTouchSize() {
        // At density 2.0 this is 96 px.
        return Math.round(48 * density);
    }
}
