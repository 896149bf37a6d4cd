/*
 * Thin static front for json-simple: parse turns text into its object tree, and serialize writes
 * maps, lists and scalars back to JSON text.
 */
package app.common.json;

import org.json.simple.JSONValue;

/** JSON text to maps, lists, strings, Longs, Doubles and Booleans, and back (json-simple). */
public final class Json {
    /** Returns null for text that is not JSON. */
    public static Object parse(String text) {
        return text == null ? null : JSONValue.parse(text);
    }

    public static String serialize(Object value) {
        return JSONValue.toJSONString(value);
    }
}
