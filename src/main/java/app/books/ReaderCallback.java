/*
 * Two argument-free notifications, onStarted and onFinished, which implementers must both provide.
 */
package app.books;

public interface ReaderCallback {
    void onStarted();
    void onFinished();
}
