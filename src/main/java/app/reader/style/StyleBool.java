/*
 * Three-state value for a style property: true, false or undefined.
 */
package app.reader.style;

public enum StyleBool {
    TRUE,
    FALSE,
    UNDEFINED
}
