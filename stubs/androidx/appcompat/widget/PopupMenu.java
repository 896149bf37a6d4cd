package androidx.appcompat.widget;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * Stand-in for AppCompat's PopupMenu (Google's Maven repository is not reachable here): a
 * framework PopupMenu at the anchor, whose menu is handed out as the MenuBuilder that
 * MenuPopupHelper shows.
 */
public class PopupMenu {

    public final MenuBuilder menu;

    public PopupMenu(Context context, View anchor) {
        menu = new MenuBuilder(new android.widget.PopupMenu(context, anchor));
    }

    public void inflate(int menuRes) {
        menu.popup.inflate(menuRes);
    }

    public MenuBuilder getMenu() {
        return menu;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menu.popup.setOnMenuItemClickListener(listener::onMenuItemClick);
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }
}
