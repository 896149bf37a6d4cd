package androidx.core.view;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

/**
 * Stand-in for AndroidX's WindowInsetsControllerCompat (Google's Maven repository is not reachable
 * here): hands on to the window's own insets controller (API 30+; does nothing below). Shrunk names
 * the code calls: b (setSystemBarsBehavior), a (show), c (hide).
 */
public class WindowInsetsControllerCompat {

    public final WindowInsetsController controller;

    public WindowInsetsControllerCompat(Window window, View view) {
        controller = Build.VERSION.SDK_INT >= 30 ? window.getInsetsController() : null;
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
