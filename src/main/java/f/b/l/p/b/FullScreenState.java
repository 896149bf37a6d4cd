package f.b.l.p.b;

import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Which widgets read full screen (system bars and toolbar hidden). A widget starts so, as the
 * reader hides its toolbar when a book opens.
 */
public final class FullScreenState {
    private static final Map<View, Boolean> fullScreen = new WeakHashMap<>();

    public static boolean isFullScreen(View widget) {
        return !Boolean.FALSE.equals(fullScreen.get(widget));
    }

    public static void setFullScreen(View widget) {
        fullScreen.put(widget, true);
    }

    public static void clearFullScreen(View widget) {
        fullScreen.put(widget, false);
    }
}
