/*
 * Callback contract through which a reader reports its options, current position and closing.
 */
package app.listener;

public interface ReaderListener {
    void onOptionsChanged(String title, boolean isPlaying, boolean isVertical, boolean isQuoteSupported,
                          String language);

    void onPositionChanged(int position);

    void onClose();
}
