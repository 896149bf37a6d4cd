/*
 * Inflates the reader's settings overlay, keeps the chosen spinner positions and the margins flag
 * in PreferenceStore, and forwards each change to a MenuListener. The first adjustment of any
 * control collapses the menu: the other rows turn invisible and the scroll background is dropped
 * until showMenu restores them. Taps on the scroll area and on both background views reopen a
 * collapsed menu. The buttons, adapters and switch are wired once in init. Spinner changes are
 * reported only after refresh has restored the stored positions and then attached the
 * item-selected listeners.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.books.list.FontNameAdapter;
import app.books.list.FontPreviewAdapter;
import app.storage.PreferenceStore;

import java.util.Arrays;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;

public class BookReaderMenu extends FrameLayout {

    public Switch pageMarginsSwitch;
    public Spinner colorProfileSpinner;
    public Spinner textAlignSpinner;
    public Spinner fontFamilySpinner;
    public TextView fontSizeText;
    public TextView lineSpaceText;
    public ScrollView menuScroll;
    public LinearLayout colorProfileLayout;
    public LinearLayout fontFamilyLayout;
    public LinearLayout fontSizeLayout;
    public LinearLayout lineSpaceLayout;
    public LinearLayout textAlignLayout;
    /**
     * May be null. Every callback is guarded, so the menu works without one and then only persists
     * settings.
     */
    public MenuListener listener;
    /**
     * True while the menu is collapsed around one control. Any control handler sets it, and only
     * showMenu clears it.
     */
    public boolean hidden = false;

    public BookReaderMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public final void init(Context context) {
        // Attaches the layout as children of this view, so every findViewById below depends on
        // running after it.
        inflate(context, R.layout.book_reader_menu, this);
        pageMarginsSwitch = findViewById(R.id.switch_page_margins);
        colorProfileSpinner = findViewById(R.id.spinner_book_color_profile);
        textAlignSpinner = findViewById(R.id.spinner_book_text_align);
        textAlignLayout = findViewById(R.id.lay_book_text_align);
        fontFamilySpinner = findViewById(R.id.spinner_book_font_family);
        fontSizeText = findViewById(R.id.tv_book_font_size);
        lineSpaceText = findViewById(R.id.tv_book_line_space);
        View background = findViewById(R.id.book_reader_background);
        View itemBackground = findViewById(R.id.book_item_background);
        ImageView fontSizeDecrease = findViewById(R.id.iv_book_font_size_decrease);
        ImageView fontSizeIncrease = findViewById(R.id.iv_book_font_size_increase);
        ImageView lineSpaceDecrease = findViewById(R.id.iv_book_line_space_decrease);
        ImageView lineSpaceIncrease = findViewById(R.id.iv_book_line_space_increase);
        menuScroll = findViewById(R.id.book_reader_menu_main);
        colorProfileLayout = findViewById(R.id.lay_book_color_profile);
        fontFamilyLayout = findViewById(R.id.lay_book_font_family);
        fontSizeLayout = findViewById(R.id.lay_book_font_size);
        lineSpaceLayout = findViewById(R.id.lay_book_line_space);

        // Both rows reuse the same pair of decrease and increase icons, resolved against the
        // context theme.
        fontSizeDecrease.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_font_decrease, context.getTheme()));
        fontSizeIncrease.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_font_increase, context.getTheme()));
        lineSpaceDecrease.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_font_decrease, context.getTheme()));
        lineSpaceIncrease.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_font_increase, context.getTheme()));
        // While a setting is being changed, only the control in use stays visible
        fontSizeIncrease.setOnClickListener(v -> {
            // The callback fires before the collapse check, so repeated taps while collapsed still
            // adjust the size.
            if (listener != null) {
                listener.onFontSizeIncrease();
            }
            // Collapses only on the first tap. Later taps while hidden skip re-hiding, and the
            // font size row stays visible.
            if (!hidden) {
                hidden = true;
                colorProfileLayout.setVisibility(INVISIBLE);
                fontFamilyLayout.setVisibility(INVISIBLE);
                lineSpaceLayout.setVisibility(INVISIBLE);
                textAlignLayout.setVisibility(INVISIBLE);
                pageMarginsSwitch.setVisibility(INVISIBLE);
                menuScroll.setBackground(null);
            }
        });
        fontSizeDecrease.setOnClickListener(v -> {
            if (listener != null) {
                listener.onFontSizeDecrease();
            }
            if (!hidden) {
                hidden = true;
                colorProfileLayout.setVisibility(INVISIBLE);
                fontFamilyLayout.setVisibility(INVISIBLE);
                lineSpaceLayout.setVisibility(INVISIBLE);
                textAlignLayout.setVisibility(INVISIBLE);
                pageMarginsSwitch.setVisibility(INVISIBLE);
                menuScroll.setBackground(null);
            }
        });
        // Line spacing hides fontSizeLayout instead of its own row, so the line space buttons stay
        // usable.
        lineSpaceIncrease.setOnClickListener(v -> {
            if (listener != null) {
                listener.onLineSpaceIncrease();
            }
            if (!hidden) {
                hidden = true;
                colorProfileLayout.setVisibility(INVISIBLE);
                fontFamilyLayout.setVisibility(INVISIBLE);
                fontSizeLayout.setVisibility(INVISIBLE);
                textAlignLayout.setVisibility(INVISIBLE);
                pageMarginsSwitch.setVisibility(INVISIBLE);
                menuScroll.setBackground(null);
            }
        });
        lineSpaceDecrease.setOnClickListener(v -> {
            if (listener != null) {
                listener.onLineSpaceDecrease();
            }
            if (!hidden) {
                hidden = true;
                colorProfileLayout.setVisibility(INVISIBLE);
                fontFamilyLayout.setVisibility(INVISIBLE);
                fontSizeLayout.setVisibility(INVISIBLE);
                textAlignLayout.setVisibility(INVISIBLE);
                pageMarginsSwitch.setVisibility(INVISIBLE);
                menuScroll.setBackground(null);
            }
        });


        // Spinner listeners stay detached until refresh, so the adapter setup below does not
        // persist or report a selection.
        fontFamilySpinner.setOnItemSelectedListener(null);
        colorProfileSpinner.setOnItemSelectedListener(null);
        textAlignSpinner.setOnItemSelectedListener(null);

        // While the menu is fully shown, a tap here does nothing.
        menuScroll.setOnClickListener(v -> {
            if (hidden) {
                showMenu();
            }
        });

        // When collapsed, a tap restores the menu. Otherwise the tap goes to the listener as
        // onBackgroundTap.
        background.setOnClickListener(v -> {
            if (hidden) {
                showMenu();
            } else if (listener != null) {
                listener.onBackgroundTap();
            }
        });

        // Consume clicks so they don't fall through to the views behind
        fontFamilyLayout.setOnClickListener(v -> {
        });
        colorProfileLayout.setOnClickListener(v -> {
        });

        fontSizeLayout.setOnClickListener(v -> {
        });
        // Unlike the outer background, this view only restores a collapsed menu and never notifies
        // the listener.
        itemBackground.setOnClickListener(v -> {
            if (hidden) {
                showMenu();
            }
        });

        // Spinner positions are indexes into these string arrays, and those indexes are what gets
        // stored and passed to the listener.
        fontFamilySpinner.setAdapter(new FontPreviewAdapter(Arrays.asList(context.getResources().getStringArray(R.array.book_fonts))));
        textAlignSpinner.setAdapter(new FontNameAdapter(Arrays.asList(context.getResources().getStringArray(R.array.text_aligns))));
        colorProfileSpinner.setAdapter(new FontNameAdapter(Arrays.asList(context.getResources().getStringArray(R.array.color_profiles))));

        pageMarginsSwitch.setOnCheckedChangeListener(null);
        // Restores the stored flag, which defaults to false. setChecked does not trigger the click
        // listener below, so restoring is neither saved again nor reported.
        pageMarginsSwitch.setChecked(PreferenceStore.getInstance().getBoolean("PREF_BOOK_PAGE_MARGINS", false));
        // A click listener rather than a checked-change listener means only user taps persist and
        // notify. By the time onClick runs, the switch has already toggled, so isChecked is the
        // new state.
        pageMarginsSwitch.setOnClickListener(v -> {
            boolean isCheck = pageMarginsSwitch.isChecked();
            PreferenceStore.getInstance().putBoolean("PREF_BOOK_PAGE_MARGINS", isCheck);
            if (listener != null) {
                listener.onPageMarginsChanged(isCheck);
            }
            // The switch itself stays visible while all five setting rows are hidden.
            if (!hidden) {
                hidden = true;
                colorProfileLayout.setVisibility(INVISIBLE);
                fontFamilyLayout.setVisibility(INVISIBLE);
                lineSpaceLayout.setVisibility(INVISIBLE);
                textAlignLayout.setVisibility(INVISIBLE);
                fontSizeLayout.setVisibility(INVISIBLE);
                menuScroll.setBackground(null);
            }
        });
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Takes the already formatted font size and line space labels. Only the background is reset
     * here; row visibility and hidden are left as they are, and showMenu restores them.
     */
    public void refresh(String fontSize, String lineSpace) {
        menuScroll.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.book_reader_menu_bg));
        // Listeners are detached before the setSelection calls below, so restoring stored
        // positions cannot write them back or notify the listener.
        colorProfileSpinner.setOnItemSelectedListener(null);
        textAlignSpinner.setOnItemSelectedListener(null);
        fontFamilySpinner.setOnItemSelectedListener(null);
        fontSizeText.setText(fontSize);
        lineSpaceText.setText(lineSpace);

        // For example, a stored PREF_BOOK_TEXT_ALIGN of 2 selects the third text_aligns entry
        // without animation, and the adapter is told to mark position 2. A missing key falls back
        // to 0.
        textAlignSpinner.setSelection(PreferenceStore.getInstance().getInt("PREF_BOOK_TEXT_ALIGN", 0), false);
        // The cast must match the adapter type set in init(). Font family uses FontPreviewAdapter,
        // and the other two spinners use FontNameAdapter.
        if (textAlignSpinner.getAdapter() != null) {
            ((FontNameAdapter) textAlignSpinner.getAdapter()).setSelectedPosition(PreferenceStore.getInstance().getInt("PREF_BOOK_TEXT_ALIGN", 0));
        }
        colorProfileSpinner.setSelection(PreferenceStore.getInstance().getInt("PREF_BOOK_COLOR_PROFILE", 0), false);
        if (colorProfileSpinner.getAdapter() != null) {
            ((FontNameAdapter) colorProfileSpinner.getAdapter()).setSelectedPosition(PreferenceStore.getInstance().getInt("PREF_BOOK_COLOR_PROFILE", 0));
        }
        fontFamilySpinner.setSelection(PreferenceStore.getInstance().getInt("PREF_BOOK_FONT_FAMILY", 0), false);
        if (fontFamilySpinner.getAdapter() != null) {
            ((FontPreviewAdapter) fontFamilySpinner.getAdapter()).setSelectedPosition(PreferenceStore.getInstance().getInt("PREF_BOOK_FONT_FAMILY", 0));
        }

        // Attached only after all three positions are restored. From here on, each selection is
        // stored, then reported, then mirrored into the adapter.
        fontFamilySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Font family stays visible while all five other controls are hidden.
                if (!hidden) {
                    hidden = true;
                    fontSizeLayout.setVisibility(INVISIBLE);
                    lineSpaceLayout.setVisibility(INVISIBLE);
                    colorProfileLayout.setVisibility(INVISIBLE);
                    textAlignLayout.setVisibility(INVISIBLE);
                    pageMarginsSwitch.setVisibility(INVISIBLE);
                    menuScroll.setBackground(null);
                }
                int selected = fontFamilySpinner.getSelectedItemPosition();
                // Stored before the listener runs, so the listener can already read the new value
                // from PreferenceStore.
                PreferenceStore.getInstance().putInt("PREF_BOOK_FONT_FAMILY", selected);
                if (listener != null) {
                    listener.onFontFamilySelected(selected);
                }
                if (fontFamilySpinner.getAdapter() != null) {
                    ((FontPreviewAdapter) fontFamilySpinner.getAdapter()).setSelectedPosition(selected);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Same sequence as font family: collapse, store PREF_BOOK_TEXT_ALIGN, notify, and update
        // the adapter highlight.
        textAlignSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (!hidden) {
                    hidden = true;
                    fontSizeLayout.setVisibility(INVISIBLE);
                    fontFamilyLayout.setVisibility(INVISIBLE);
                    lineSpaceLayout.setVisibility(INVISIBLE);
                    colorProfileLayout.setVisibility(INVISIBLE);
                    pageMarginsSwitch.setVisibility(INVISIBLE);
                    menuScroll.setBackground(null);
                }
                int selected = textAlignSpinner.getSelectedItemPosition();
                PreferenceStore.getInstance().putInt("PREF_BOOK_TEXT_ALIGN", selected);
                if (listener != null) {
                    listener.onTextAlignSelected(selected);
                }
                if (textAlignSpinner.getAdapter() != null) {
                    ((FontNameAdapter) textAlignSpinner.getAdapter()).setSelectedPosition(selected);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Same sequence for colour profile, stored under PREF_BOOK_COLOR_PROFILE.
        colorProfileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (!hidden) {
                    hidden = true;
                    fontSizeLayout.setVisibility(INVISIBLE);
                    fontFamilyLayout.setVisibility(INVISIBLE);
                    lineSpaceLayout.setVisibility(INVISIBLE);
                    textAlignLayout.setVisibility(INVISIBLE);
                    pageMarginsSwitch.setVisibility(INVISIBLE);
                    menuScroll.setBackground(null);
                }
                int selected = colorProfileSpinner.getSelectedItemPosition();
                PreferenceStore.getInstance().putInt("PREF_BOOK_COLOR_PROFILE", selected);
                if (listener != null) {
                    listener.onColorProfileSelected(selected);
                }
                if (colorProfileSpinner.getAdapter() != null) {
                    ((FontNameAdapter) colorProfileSpinner.getAdapter()).setSelectedPosition(selected);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Changes only the label; nothing is stored. The size buttons never update it, so the new
     * value must come back through here or through refresh.
     */
    public void setFontSizeText(String fontSize) {
        fontSizeText.setText(fontSize);
    }

    public void setLineSpaceText(String lineSpace) {
        lineSpaceText.setText(lineSpace);
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    /**
     * Stops selection callbacks, for example before setting spinner positions from outside. They
     * stay off until refresh attaches them again.
     */
    public void clearSpinnerListeners() {
        fontFamilySpinner.setOnItemSelectedListener(null);
        colorProfileSpinner.setOnItemSelectedListener(null);
        textAlignSpinner.setOnItemSelectedListener(null);
    }

    /**
     * Reverses every collapse path: clears hidden, restores the menu background, and shows all six
     * controls.
     */
    public void showMenu() {
        hidden = false;
        menuScroll.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.book_reader_menu_bg));
        colorProfileLayout.setVisibility(VISIBLE);
        fontFamilyLayout.setVisibility(VISIBLE);
        fontSizeLayout.setVisibility(VISIBLE);
        lineSpaceLayout.setVisibility(VISIBLE);
        textAlignLayout.setVisibility(VISIBLE);
        pageMarginsSwitch.setVisibility(VISIBLE);
    }

    /**
     * Position arguments are indexes into the matching string arrays. The selection and margins
     * callbacks arrive after the value is saved, while the four step callbacks only signal a
     * press.
     */
    public interface MenuListener {
        void onLineSpaceIncrease();

        void onLineSpaceDecrease();

        void onFontSizeIncrease();

        void onFontSizeDecrease();

        void onBackgroundTap();

        void onColorProfileSelected(int position);

        void onFontFamilySelected(int position);

        void onTextAlignSelected(int position);

        void onPageMarginsChanged(boolean isChecked);
    }
}
