/*
 * Compares two model ids with Objects.equals, so either may be null.
 */
package reader.core.util;

import java.util.Objects;

public final class ParagraphUtils {
    /** Equal model ids, where null (the main text) matches only null. */
    public static boolean matches(String a, String b) {
        return Objects.equals(a, b);
    }
}
