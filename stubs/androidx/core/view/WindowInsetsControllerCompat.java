package androidx.core.view;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

/**
 * Stand-in for androidx.core's WindowInsetsControllerCompat (Google's Maven repository is not
 * reachable here): hands on to the window's own insets controller. Shrunk names as called:
 * b = setSystemBarsBehavior, a = show, c = hide.
 */
public final class WindowInsetsControllerCompat {
    private final WindowInsetsController controller;

    public WindowInsetsControllerCompat(Window window, View view) {
        controller = window.getInsetsController();
    }

    public void b(int behavior) {
        if (controller != null) {
            controller.setSystemBarsBehavior(behavior);
        }
    }

    public void a(int types) {
        if (controller != null) {
            controller.show(types);
        }
    }

    public void c(int types) {
        if (controller != null) {
            controller.hide(types);
        }
    }
}
