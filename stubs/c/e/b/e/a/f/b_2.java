package c.e.b.e.a.f;

import android.content.Context;

/**
 * Stand-in for the shrunk Play missing-splits manager. The app here is one whole package, so no
 * split is ever missing.
 */
public class b_2 {

    public static b_2 a(Context context) {
        return new b_2();
    }

    /** Whether the installation lacks required splits. */
    public boolean a() {
        return false;
    }
}
