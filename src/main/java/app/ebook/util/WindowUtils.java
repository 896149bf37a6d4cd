package app.ebook.util;

import android.app.Activity;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Each call builds a new controller for the activity's window and decor view, so nothing is kept
 * between calls. Both methods set the swipe-shows-transient-bars behaviour first, then act on the
 * same insets type.
 */
public abstract class WindowUtils {

    public static void showSystemBars(Activity activity) {
        final WindowInsetsControllerCompat windowInsetsController =
                new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView());
        windowInsetsController.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );
        windowInsetsController.show(WindowInsetsCompat.Type.systemBars());
    }

    public static void hideSystemBars(Activity activity) {
        WindowInsetsControllerCompat windowInsetsController =
                new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView());
        windowInsetsController.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
    }

}
