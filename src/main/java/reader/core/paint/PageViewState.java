/*
 * Immutable pair given by TextPage.getViewState, where (0, 0) means there is no layout.
 */
package reader.core.paint;

/** Which page is shown (1-based) of how many. */
public final class PageViewState {
    public final int page;
    public final int total;

    public PageViewState(int page, int total) {
        this.page = page;
        this.total = total;
    }
}
