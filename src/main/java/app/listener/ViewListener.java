package app.listener;

/**
 * Hears how a download goes: its start, its progress (-1 while the size is unknown) and its end.
 */
public interface ViewListener {

    void onProgress(int percent);

    void onStarted();

    void onFinished(String path, boolean isCustomFile, boolean success, String error);

}
