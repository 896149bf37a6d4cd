/*
 * onApply gets a copy of the chosen labels; onCancel comes after they are cleared.
 */
package wa;

import java.util.List;

/** Told what the ExtensionFilter decided: show only these formats (labels), or no filter. */
public interface FilterListener {
    void onApply(List<String> formats);

    void onCancel();
}
