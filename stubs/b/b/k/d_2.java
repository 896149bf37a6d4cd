package b.b.k;

/**
 * Stand-in for the shrunk AppCompat delegate's default night mode: it keeps the mode (1 day,
 * 2 night) that base.BaseActivity applies to each screen.
 */
public class d_2 {

    public static int nightMode = 1;

    /** setDefaultNightMode */
    public static void F(int mode) {
        nightMode = mode;
    }
}
