package app.util;

import android.content.Context;

public final class DisplayInfo {
    public final int dpi;

    private DisplayInfo(int dpi) {
        this.dpi = dpi;
    }

    public static DisplayInfo get(Context context) {
        return new DisplayInfo(context.getResources().getDisplayMetrics().densityDpi);
    }

    public int dpi() {
        return dpi;
    }
}
