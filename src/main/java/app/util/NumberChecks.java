package app.util;

public final class NumberChecks {
    /** A colour is a value of at most 32 bits (ARGB or RGB); -1 and other negatives are none. */
    public static boolean isValidColor(long value) {
        return (value & ~0xFFFFFFFFL) == 0;
    }
}
