/*
 * Reader settings menu: it inflates its layout, resolves twenty-two required child views into a
 * SettingsMenuBinding and attaches ten click listeners, each built with this menu and a code from
 * 0 to 9. Outside the layout editor, each value label is filled from ReaderPrefs and FontManager
 * when the menu is built. setTextAlign and togglePageMargins write a new value to ReaderPrefs,
 * pass it to the BookReaderView reached through the listener, refresh that view, and then update
 * their own labels. showOnly and showControls share controlsHidden: the first hides every section
 * except the one being changed, and the second restores them all.
 */
package ru.quavilio.reader.book.base.reader;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.Locale;

import unnamed.ColorProfile;
import unnamed.ColorProfiles;
import unnamed.Errors;
import unnamed.Failures;
import unnamed.FontManager;
import unnamed.IntEnums;
import unnamed.ReaderMenuCallback;
import unnamed.SettingsMenuBinding;
import unnamed.SettingsMenuClickListener;
import unnamed.SettingsMenuListener;
import unnamed.TextAlign;
import unnamed.ViewLookup;

public final class ReaderSettingsMenu extends FrameLayout {
  public static final int initialState = 0;
  public final SettingsMenuBinding binding;
  /**
   * When set, this must also be a ReaderMenuCallback, because setTextAlign and togglePageMargins
   * cast it to reach the reader view.
   */
  public SettingsMenuListener listener;
  /**
   * True from the first showOnly call until showControls; it stops showOnly from running its
   * hiding steps twice.
   */
  public boolean controlsHidden;

  public ReaderSettingsMenu(Context context) {
    this(context, null, 0);
  }

  public ReaderSettingsMenu(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
  }

  public ReaderSettingsMenu(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, -1);
    controlsHidden = false;
    var ctx = getContext();

    View view = LayoutInflater.from(ctx).inflate(2131492942, this, false);
    addView(view);
    // Holds the last looked-up ID so the shared error after the block names the view that was
    // missing.
    int id;
    // Leaving this block early means a required child view is missing.
    lookup: {
      id = 2131296471;
      LinearLayout linearLayout = (LinearLayout) ViewLookup.findChild(view, id);
      if (linearLayout == null) {
        // Only this first view is raised right away; every later missing view leaves the block and
        // reaches the shared raise at the end.
        Errors.raise("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
        throw null;
      }

      id = 2131296543;

      LinearLayout linearLayout1 = (LinearLayout) ViewLookup.findChild(view, id);
      if (linearLayout1 == null)
        break lookup;

      id = 2131296544;

      LinearLayout linearLayout2 = (LinearLayout) ViewLookup.findChild(view, id);
      if (linearLayout2 == null)
        break lookup;

      id = 2131296545;

      LinearLayout linearLayout3 = (LinearLayout) ViewLookup.findChild(view, id);
      if (linearLayout3 == null)
        break lookup;

      id = 2131296546;

      LinearLayout linearLayout4 = (LinearLayout) ViewLookup.findChild(view, id);
      if (linearLayout4 == null)
        break lookup;

      id = 2131296831;

      ImageView imageView = (ImageView) ViewLookup.findChild(view, id);
      if (imageView == null)
        break lookup;

      id = 2131296832;

      ImageView imageView1 = (ImageView) ViewLookup.findChild(view, id);
      if (imageView1 == null)
        break lookup;

      id = 2131297161;

      LinearLayout linearLayout5 = (LinearLayout) ViewLookup.findChild(view, id);
      if (linearLayout5 == null)
        break lookup;

      id = 2131297162;

      LinearLayout linearLayout6 = (LinearLayout) ViewLookup.findChild(view, id);
      if (linearLayout6 == null)
        break lookup;

      id = 2131297163;

      LinearLayout linearLayout7 = (LinearLayout) ViewLookup.findChild(view, id);
      if (linearLayout7 == null)
        break lookup;

      id = 2131297165;

      View divider = ViewLookup.findChild(view, id);
      if (divider == null)
        break lookup;

      id = 2131297166;

      ScrollView scrollView = (ScrollView) ViewLookup.findChild(view, id);
      if (scrollView == null)
        break lookup;

      id = 2131297167;

      View view2 = ViewLookup.findChild(view, id);
      if (view2 == null)
        break lookup;

      id = 2131297168;

      LinearLayout linearLayout8 = (LinearLayout) ViewLookup.findChild(view, id);
      if (linearLayout8 == null)
        break lookup;

      id = 2131297169;

      LinearLayout linearLayout9 = (LinearLayout) ViewLookup.findChild(view, id);
      if (linearLayout9 == null)
        break lookup;

      id = 2131297220;

      SwitchCompat switchCompat = (SwitchCompat) ViewLookup.findChild(view, id);
      if (switchCompat == null)
        break lookup;

      id = 2131297455;

      TextView tv1 = (TextView) ViewLookup.findChild(view, id);
      if (tv1 == null)
        break lookup;

      id = 2131297456;

      TextView tv2 = (TextView) ViewLookup.findChild(view, id);
      if (tv2 == null)
        break lookup;

      id = 2131297457;

      TextView tv3 = (TextView) ViewLookup.findChild(view, id);
      if (tv3 == null)
        break lookup;

      id = 2131297458;

      TextView tv4 = (TextView) ViewLookup.findChild(view, id);
      if (tv4 == null)
        break lookup;

      id = 2131297459;

      TextView tv5 = (TextView) ViewLookup.findChild(view, id);
      if (tv5 == null)
        break lookup;

      id = 2131297460;

      TextView tv6 = (TextView) ViewLookup.findChild(view, id);
      if (tv6 == null)
        break lookup;

      // binding is final and is assigned only here, so every other path out of the constructor
      // ends in a throw.
      binding = new SettingsMenuBinding((FrameLayout)view, linearLayout, linearLayout1, linearLayout2, linearLayout3, linearLayout4,
        imageView, imageView1, linearLayout5, linearLayout6, linearLayout7, divider, scrollView, view2, linearLayout8, linearLayout9,
        switchCompat, tv1, tv2, tv3, tv4, tv5, tv6);

      imageView1.setOnClickListener(new SettingsMenuClickListener(this, 0));
      binding.btnBack.setOnClickListener(new SettingsMenuClickListener(this, 1));
      binding.ctaScrollMode.setOnClickListener(new SettingsMenuClickListener(this, 2));
      binding.ctaColorProfile.setOnClickListener(new SettingsMenuClickListener(this, 3));
      binding.ctaTextAlign.setOnClickListener(new SettingsMenuClickListener(this, 4));
      binding.ctaFontSize.setOnClickListener(new SettingsMenuClickListener(this, 5));
      binding.ctaPageMargins.setOnClickListener(new SettingsMenuClickListener(this, 6));
      binding.switchPageMargins.setOnClickListener(new SettingsMenuClickListener(this, 7));
      binding.ctaFontProvider.setOnClickListener(new SettingsMenuClickListener(this, 8));
      binding.ctaFont.setOnClickListener(new SettingsMenuClickListener(this, 9));

      // isInEditMode is true in the layout editor preview; there the preferences are not read, and
      // the labels keep their layout defaults.
      if (!isInEditMode()) {
        setScrollMode(ReaderPrefs.get(ctx).scrollMode);
        setColorProfile(ReaderPrefs.get(ctx).colorProfile);
        setFontSize(ReaderPrefs.get(ctx).fontSize);
        updateTextAlignLabel();
        // The cast requires FontManager's selected font to be a BookFont.
        setFontFamily((BookFont) FontManager.get(ctx).selectedFont);
        // The row's selected state and the switch both mirror one preference, so they start out in
        // agreement.
        boolean margins = ReaderPrefs.get(getContext()).pageMargins;
        binding.ctaPageMargins.setSelected(margins);
        binding.switchPageMargins.setChecked(margins);
      }
      return;
    }
    Errors.raise("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    throw null;
  }

  public void setScrollMode(int mode) {
    int txt;
    // mode indexes the array from IntEnums.values(2), so a value past its end throws
    // ArrayIndexOutOfBoundsException; ordinal 0 or 1 picks the label, and any other ordinal throws
    // a RuntimeException.
    switch (IntEnums.ordinal(IntEnums.values(2)[mode])){
      case 0: txt = 2131886237; break;
      case 1: txt = 2131886238; break;
      default: throw new RuntimeException(null, null);
    }
    binding.valScrollMode.setText(txt);
  }
  public void setColorProfile(int profile) {
    // profile is used as an index into ColorProfile.values(), so it has to match the enum's
    // declaration order.
    var t = ColorProfile.values()[profile];
    int txt = ColorProfiles.titleRes(t);
    binding.valColorProfile.setText(txt);
  }
  public void setFontFamily(BookFont font) {
    var ctx = getContext();
    var name = font.name();
    var typeface = font.getTypeface();
    // With externalFont set, the label reads as a resource string, then " + ", then the name, in
    // the default typeface; otherwise the name is shown alone in the font's own typeface.
    boolean append = ReaderPrefs.get(ctx).externalFont;
    if (append) {
      Locale.getDefault();
      String format;
      format = ctx.getString(2131886196);
      name = format + " + " + name;
      binding.valFont.setText(name);
      binding.valFont.setTypeface(Typeface.DEFAULT);
    } else {
      binding.valFont.setText(name);
      binding.valFont.setTypeface(typeface);
    }
  }
  public void setFontSize(int size) {
    // Shown as a plain decimal, so a size of 18 reads "18".
    binding.valFontSize.setText(String.valueOf(size));
  }

  public final void setTextAlign(TextAlign textAlign) {
    // The other sections are hidden first, so only the alignment row stays visible while the
    // change is applied.
    showOnly(binding.textAlignSection);
    if (listener != null) {
      BookReaderView reader = (BookReaderView) ((ReaderMenuCallback) listener).readerView;
      ReaderPrefs prefs = ReaderPrefs.get(reader.getContext());
      // The ordinal is stored both in the in-memory prefs field and in SharedPreferences under
      // KEY_TEXT_ALIGN, with apply writing it asynchronously. updateTextAlignLabel reads it back
      // through TextAlign.values(), so it depends on the enum's declaration order.
      int ordinal = prefs.textAlign = textAlign.ordinal();
      prefs.preferences.edit().putInt("KEY_TEXT_ALIGN", ordinal).apply();
      reader.pageSettings.textAlign = textAlign;
      // The reader gets the enum directly and is then refreshed, so the new alignment shows
      // without reloading preferences.
      reader.refresh();
    }
    // This runs even with no listener; in that case nothing was stored, and the label keeps
    // showing the old alignment.
    updateTextAlignLabel();
  }
  public final void updateTextAlignLabel() {
    var ctx = getContext();
    var values = ReaderPrefs.get(ctx).textAlign;
    int txt;
    // Five ordinals map to labels, and any other ordinal is reported and leaves the previous text
    // in place. A stored value beyond the enum's size throws before the switch is reached.
    switch (TextAlign.values()[values].ordinal()) {
      case 0: txt = 2131886154; break;
      case 1: txt = 2131886155; break;
      case 2: txt = 2131886157; break;
      case 3: txt = 2131886153; break;
      case 4: txt = 2131886156; break;
      default: Failures.report("Invalid TextAlign"); return;
    }
    boolean hyphenation = ReaderPrefs.get(ctx).hyphenation;
    // With hyphenation on, the label reads as the alignment name, then " + ", then the hyphenation
    // string; otherwise it is just the alignment resource.
    if (hyphenation) {
      Locale.getDefault();
      String format = ctx.getString(txt);
      String textHyphenation = ctx.getString(2131886209);
      format += " + " + textHyphenation;
      binding.valTextAlign.setText(format);
    } else {
        binding.valTextAlign.setText(txt);
    }
  }

  public final void togglePageMargins() {
    showOnly(binding.ctaPageMargins);
    if (listener != null) {
      BookReaderView reader = (BookReaderView) ((ReaderMenuCallback) listener).readerView;
      ReaderPrefs prefs = ReaderPrefs.get(reader.getContext());
      // ^= true flips the stored flag and yields the new value, which is then persisted; a false
      // flag becomes true and is saved as true.
      prefs.putBoolean("KEY_PAGE_MARGINS", prefs.pageMargins ^= true);
      reader.refresh();
    }
    // Both views are set from the preference even when no listener exists; they then show the
    // unchanged value.
    boolean margins = ReaderPrefs.get(getContext()).pageMargins;
    binding.ctaPageMargins.setSelected(margins);
    binding.switchPageMargins.setChecked(margins);
  }
  public final void showControls() {
    controlsHidden = false;
    var ctx = getContext();

    binding.headerView.setVisibility(View.VISIBLE);
    // Restores the background drawable that showOnly removes.
    binding.menuContainer.setBackground(ctx.getDrawable(2131231284));
    binding.fontSizeSection.setVisibility(View.VISIBLE);
    binding.scrollModeSection.setVisibility(View.VISIBLE);
    binding.fontSection.setVisibility(View.VISIBLE);
    binding.colorProfileSection.setVisibility(View.VISIBLE);
    binding.textAlignSection.setVisibility(View.VISIBLE);
    binding.ctaPageMargins.setVisibility(View.VISIBLE);
  }
  // Hides the other controls, leaving only the given view visible.
  public final void showOnly(View v) {
    // While the controls are already hidden, a later call does nothing, so the first view passed
    // stays the only visible one until showControls runs.
    if (!controlsHidden) {
      controlsHidden = true;
      binding.headerView.setVisibility(View.INVISIBLE);
      binding.menuContainer.setBackground(null);
      binding.fontSizeSection.setVisibility(View.INVISIBLE);
      binding.scrollModeSection.setVisibility(View.INVISIBLE);
      binding.fontSection.setVisibility(View.INVISIBLE);
      binding.colorProfileSection.setVisibility(View.INVISIBLE);
      binding.textAlignSection.setVisibility(View.INVISIBLE);
      binding.ctaPageMargins.setVisibility(View.INVISIBLE);
      v.setVisibility(View.VISIBLE);
    }
  }
  public void setListener(SettingsMenuListener l) {
    this.listener = l;
  }
}
