package app.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/** A list of strings as one delimited string and back; the empty list is "". */
public final class StringLists {
    public static String join(List<String> values, String delimiter) {
        return values == null ? "" : String.join(delimiter, values);
    }

    public static List<String> split(String value, String delimiter) {
        return value.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split(Pattern.quote(delimiter), -1)));
    }
}
