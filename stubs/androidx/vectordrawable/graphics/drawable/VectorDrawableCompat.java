package androidx.vectordrawable.graphics.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for AndroidX's VectorDrawableCompat (Google's Maven repository is not reachable here):
 * the framework inflates vector drawables itself.
 */
public class VectorDrawableCompat {

    public static Drawable create(Resources res, int id, Resources.Theme theme) {
        return res.getDrawable(id, theme);
    }
}
