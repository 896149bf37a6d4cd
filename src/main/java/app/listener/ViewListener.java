package app.listener;

/**
 * Receives selection, cancellation and file-open requests from a view.
 */
public interface ViewListener {

    void onSelect(int index);

    void onCancel();

    void onOpenFile(String path, boolean isCustomFile, boolean replaceFont, String title);

}
