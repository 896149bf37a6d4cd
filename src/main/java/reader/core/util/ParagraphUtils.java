package reader.core.util;

public final class ParagraphUtils {
    /** Equal model ids, where null (the main text) matches only null. */
    public static boolean matches(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
