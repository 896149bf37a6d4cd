package app.books;

/**
 * onClick reports a tap on the page; onPageChanged passes the page now shown.
 */
public interface ItemClickListener {
    void onClick();
    void onPageChanged(int page);
}
