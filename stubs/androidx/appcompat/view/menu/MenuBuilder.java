package androidx.appcompat.view.menu;

import android.view.MenuItem;
import android.widget.PopupMenu;

/** Stand-in for AppCompat's MenuBuilder (Google's Maven repository is not reachable here): the items of a framework popup menu. */
public class MenuBuilder {

    public final PopupMenu popup;

    public MenuBuilder(PopupMenu popup) {
        this.popup = popup;
    }

    public MenuItem getItem(int index) {
        return popup.getMenu().getItem(index);
    }
}
