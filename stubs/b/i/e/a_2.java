package b.i.e;

import android.content.Context;

import androidx.core.content.ContextCompat;

/** Stand-in for AndroidX core's ContextCompat under a shrunk name (Google's Maven repository is not reachable here): b is getColor. */
public class a_2 {

    public static int b(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
}
