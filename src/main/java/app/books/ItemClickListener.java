package app.books;

/**
 * onClick passes no data; onItemPicked passes the index of the picked item.
 */
public interface ItemClickListener {
    void onClick();
    void onItemPicked(int index);
}
