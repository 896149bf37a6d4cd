package androidx.core.view;

import android.view.WindowInsets;

/** Stand-in for androidx.core's WindowInsetsCompat: its Type, with b = systemBars. */
public final class WindowInsetsCompat {
    public static final class Type {
        public static int b() {
            return WindowInsets.Type.systemBars();
        }
    }
}
