/*
 * The empty onClick is enough: setting any click listener makes the row clickable, so the row
 * takes the touch itself.
 */
package ua;

import android.view.View;

/**
 * Keeps a tap on a row of the settings menu (1 scroll orientation, 2 colour profile) from reaching
 * the background behind it, which would close the menu.
 */
public class SettingsClickListener implements View.OnClickListener {

    public final int row;

    public SettingsClickListener(int row) {
        this.row = row;
    }

    @Override
    public void onClick(View v) {
    }
}
