package b.y.a.a;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

/** Stand-in for VectorDrawableCompat under its shrunk name (Google's Maven repository is not reachable here): b is create. */
public class i {

    public static Drawable b(Resources res, int id, Resources.Theme theme) {
        return VectorDrawableCompat.create(res, id, theme);
    }
}
