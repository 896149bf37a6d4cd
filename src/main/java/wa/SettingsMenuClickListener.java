/*
 * Each view gets its own instance, fixed by action; only 0, 2 and 4 act, while the rest stop the
 * tap just by being set, since a click listener makes a view clickable. Action 2 does nothing
 * while the menu has no listener.
 */
package wa;

import android.view.View;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.ReaderSettingsMenu;

/**
 * The taps of the image readers' settings menu, by what was tapped: 0 the settings label shows the
 * rows; 2 the dimmed background closes the menu; 4 the two-pages switch shows the skip-cover
 * switch only while two pages are on; 1 (scroll area), 3 (item background) and 5 (skip-cover
 * switch, which toggles itself) keep the tap from reaching the background.
 */
public class SettingsMenuClickListener implements View.OnClickListener {

    public final ReaderSettingsMenu menu;
    public final int action;

    public SettingsMenuClickListener(ReaderSettingsMenu menu, int action) {
        this.menu = menu;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        if (action == 0) {
            menu.showMenuItems();
        } else if (action == 2 && menu.listener != null) {
            menu.listener.onClose();
        } else if (action == 4) {
            // By the time onClick runs the switch has already toggled, so isChecked gives its new
            // state.
            menu.skipCoverSwitch.setVisibility(menu.landscapeTwoPagesSwitch.isChecked() ? View.VISIBLE : View.GONE);
        }
    }
}
