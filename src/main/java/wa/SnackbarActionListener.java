/*
 * onAction carries no arguments; the listener keeps whatever it acts on.
 */
package wa;

/** Told when the action of a CustomSnackbar is tapped. */
public interface SnackbarActionListener {
    void onAction();
}
