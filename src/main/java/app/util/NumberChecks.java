package app.util;

public final class NumberChecks {
    /** A colour is a value of at most 32 bits (ARGB or RGB); -1 and other negatives are none. */
    public static boolean isValidColor(long value) {
        return (value & ~0xFFFFFFFFL) == 0;
    }

    /** Whether a stored value is one, and not one of the negative marks (-2, -3) standing for none. */
    public static boolean isSet(long value) {
        return value >= 0;
    }

    /** A colour with red, green and blue inverted, for a dark page. */
    public static long invertRgb(long color) {
        return color ^ 0xFFFFFFL;
    }

    public static int red(long color) {
        return (int) (color >> 16) & 0xFF;
    }

    public static int green(long color) {
        return (int) (color >> 8) & 0xFF;
    }

    public static int blue(long color) {
        return (int) color & 0xFF;
    }
}
