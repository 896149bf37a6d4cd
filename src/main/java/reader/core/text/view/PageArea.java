/*
 * The result of TextPage.areaAt, split by the top and bottom edges of the text box.
 */
package reader.core.text.view;

/** The part of the page a point falls on: above the text, on it, or below it. */
public enum PageArea {
    top,
    text,
    bottom
}
