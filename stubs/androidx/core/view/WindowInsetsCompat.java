package androidx.core.view;

import android.os.Build;
import android.view.WindowInsets;

/**
 * Stand-in for AndroidX's WindowInsetsCompat (Google's Maven repository is not reachable here):
 * the insets types, with the shrunk name the code calls: Type.b (systemBars).
 */
public class WindowInsetsCompat {

    public static class Type {
        public static int b() {
            return Build.VERSION.SDK_INT >= 30 ? WindowInsets.Type.systemBars() : 0;
        }
    }
}
