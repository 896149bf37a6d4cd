package androidx.appcompat.view.menu;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for AppCompat's MenuPopupHelper (Google's Maven repository is not reachable here):
 * shows the menu's framework popup, which is already anchored, with or without icons.
 */
public class MenuPopupHelper {

    public final MenuBuilder menu;

    public MenuPopupHelper(Context context, MenuBuilder menu, View anchor) {
        this.menu = menu;
    }

    public void setForceShowIcon(boolean forceShowIcon) {
        menu.popup.setForceShowIcon(forceShowIcon);
    }

    public void show() {
        menu.popup.show();
    }
}
