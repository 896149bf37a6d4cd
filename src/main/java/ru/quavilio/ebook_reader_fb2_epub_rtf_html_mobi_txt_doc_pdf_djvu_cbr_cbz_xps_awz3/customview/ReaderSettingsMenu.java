/*
 * Reader settings overlay for the page-image formats; its title is the localized settings word
 * followed by the fixed list PDF, CBR, CBZ, DJVU. Taps on the settings label, the menu body, the
 * backdrop, the item background and the two switches go through SettingsMenuClickListener
 * instances bound to this menu with codes 0 to 5. The two spinner rows use SettingsClickListener
 * with codes 1 and 2. showMenuItems clears the expanded flag and shows the menu rows.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;

import ua.SettingsClickListener;

import wa.SettingsMenuClickListener;
import wa.SettingsMenuCallback;

/*
 * Reader settings menu
 * */
public class ReaderSettingsMenu extends FrameLayout {
	public ScrollView mainScroll;
	public LinearLayout scrollOrientationLayout;
	public LinearLayout colorProfileLayout;
	public TextView titleView;
	public TextView settingsView;
	public SwitchCompat landscapeTwoPagesSwitch;
	public SwitchCompat skipCoverSwitch;
	public Spinner scrollOrientationSpinner;
	public Spinner colorProfileSpinner;
	public SettingsMenuCallback listener;

	/**
	 * Starts false and is set false again by showMenuItems; no code in this class sets it to true.
	 */
	public boolean expanded = false;
	public static final int DEFAULT_MODE = 0;

	public ReaderSettingsMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.reader_settings_menu, this);
		this.landscapeTwoPagesSwitch = findViewById(R.id.switch_landscape_two_pages);
		this.skipCoverSwitch = findViewById(R.id.switch_skip_cover);
		colorProfileSpinner = findViewById(R.id.spinnerReaderColorProfile);
		this.scrollOrientationSpinner = findViewById(R.id.spinnerReaderMenuScrollOrientation);
		View menuBackground = findViewById(R.id.readerSettingsMenuBackground);
		View itemBackground = findViewById(R.id.readerSettingsItemBackground);
		this.mainScroll = findViewById(R.id.readerSettingsMenuMain);
		this.scrollOrientationLayout = findViewById(R.id.layReaderMenuScrollOrientation);
		this.colorProfileLayout = findViewById(R.id.layReaderColorProfile);
		this.titleView = findViewById(R.id.tvReaderMenuTitle);
		this.settingsView = findViewById(R.id.tvReaderMenuSettings);

		String title = getContext().getString(R.string.settings) + " PDF, CBR, CBZ, DJVU";
		this.titleView.setText(title);

// Показать настройки
		this.settingsView.setOnClickListener(new SettingsMenuClickListener(this, 0));

// Не закрывать при нажатии на меню
		this.mainScroll.setOnClickListener(new SettingsMenuClickListener(this, 1));

// Закрыть при нажатии в пустое место
		menuBackground.setOnClickListener(new SettingsMenuClickListener(this, 2));

// Закрытие спинера ориентации при нажатии в пустое место
		this.scrollOrientationLayout.setOnClickListener(new SettingsClickListener(1));

// Закрытие спинера освещения при нажатии в пустое место
		this.colorProfileLayout.setOnClickListener(new SettingsClickListener(2));

// Игнорирование нажатий по меню
		itemBackground.setOnClickListener(new SettingsMenuClickListener(this, 3));

// Игнорирование нажатий по спинерам
		this.scrollOrientationSpinner.setOnItemSelectedListener(null);
		this.colorProfileSpinner.setOnItemSelectedListener(null);

		// Action for 2 pages switch
		this.landscapeTwoPagesSwitch.setOnClickListener(new SettingsMenuClickListener(this, 4));

		// Action for skip cover switch
		this.skipCoverSwitch.setOnClickListener(new SettingsMenuClickListener(this, 5));
	}

	/*
	 * Show layout with settings menu
	 * */
	public final void showMenuItems() {
		this.expanded = false;
		// The background is fetched again on each call through the view's current context.
		this.mainScroll.setBackground(getContext().getDrawable(R.drawable.reader_settings_menu_bg));
		this.scrollOrientationLayout.setVisibility(View.VISIBLE);
		this.colorProfileLayout.setVisibility(View.VISIBLE);
		this.settingsView.setVisibility(View.VISIBLE);
		this.titleView.setVisibility(View.VISIBLE);
		this.landscapeTwoPagesSwitch.setVisibility(View.VISIBLE);
		// Skip cover is shown only together with a checked two-page switch; when that switch is
		// unchecked, this method leaves skip cover's visibility as it was.
		if (this.landscapeTwoPagesSwitch.isChecked()) {
			this.skipCoverSwitch.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * Set listener for menu events
	 * */
	public void setListener(SettingsMenuCallback listener) {
		this.listener = listener;
	}
}
