package app.util;

import android.view.View;
import android.view.ViewGroup;

import java.util.function.Supplier;

public final class ViewUtil {
    /** The child with that id, or the one the creator makes (and adds). */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findOrCreate(ViewGroup parent, int id, Supplier<T> creator) {
        final View view = parent.findViewById(id);
        return view != null ? (T) view : creator.get();
    }

    public static View requireViewById(View parent, int id) {
        final View view = parent.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("No view " + id);
        }
        return view;
    }

    public static View findViewById(View parent, int id) {
        return parent.findViewById(id);
    }
}
