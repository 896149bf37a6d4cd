/*
 * The result of TextPage.directionTo: forward below the text box, back above it, none otherwise.
 */
package reader.core.text.view;

/** Where a selection drag near the page's edge scrolls. */
public enum ScrollDirection {
    forward,
    back,
    none
}
