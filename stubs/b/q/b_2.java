package b.q;

import android.app.Application;

/** Stand-in for the shrunk multidex Application base: a plain Application (one dex suffices here). */
public class b_2 extends Application {
}
