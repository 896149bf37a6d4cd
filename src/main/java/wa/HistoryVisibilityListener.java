/*
 * HistoryClickListener forwards a tapped past query to onSearchSelected.
 */
package wa;

/** The host of a book's search history: whether the list shows, and which past query was tapped. */
public interface HistoryVisibilityListener {
    void onHistoryVisibilityChanged(boolean visible);

    void onSearchSelected(String query);
}
