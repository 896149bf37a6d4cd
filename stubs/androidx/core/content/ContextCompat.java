package androidx.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for AndroidX core's ContextCompat (Google's Maven repository is not reachable here):
 * the framework calls, also under the shrunk name b for getColor.
 */
public class ContextCompat {

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    /** getColor */
    public static int b(Context context, int id) {
        return context.getColor(id);
    }

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
