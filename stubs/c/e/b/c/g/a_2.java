package c.e.b.c.g;

import android.content.Context;

import c.e.b.c.b.c_2;
import c.e.b.c.b.d_2;

/**
 * Stand-in for the shrunk Play security provider installer: Play services are not on this host,
 * so the platform's own security provider stays in place.
 */
public class a_2 {

    public static void a(Context context) throws d_2, c_2 {
    }
}
