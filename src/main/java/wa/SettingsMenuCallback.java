package wa;

/** Hears the image readers' settings menu (customview.ReaderSettingsMenu). */
public interface SettingsMenuCallback {

    /** The dimmed background around the menu was tapped. */
    void onClose();
}
