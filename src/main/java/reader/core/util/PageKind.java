/*
 * Names the previous, shown and next page, relative to the current position.
 */
package reader.core.util;

/** A page relative to the one shown. */
public enum PageKind {
    previous,
    current,
    next
}
