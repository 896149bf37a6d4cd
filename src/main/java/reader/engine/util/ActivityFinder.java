/*
 * Walks the view's context chain through ContextWrapper base contexts until it reaches an
 * Activity.
 */
package reader.engine.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

public final class ActivityFinder {
    /** The activity the view is shown in, or null. */
    public static Activity findActivity(View view) {
        Context context = view.getContext();
        // Stops at the first Activity, or at a context that is not a wrapper, which yields null.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) (context instanceof Activity ? context : null);
    }
}
