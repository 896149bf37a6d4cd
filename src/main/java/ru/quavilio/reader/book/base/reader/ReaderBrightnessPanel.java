/*
 * A FrameLayout that inflates its content, binds five child views and attaches listener objects to
 * them, each listener being given this panel. The constructor needs every one of those views; if
 * one is missing, it fails with the resource name of the first one not found. clearAutoBrightness
 * and hideAdvancedControls change the flag, the visibility and the icons directly on the bound
 * views.
 */
package ru.quavilio.reader.book.base.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;

import unnamed.BrightnessListener;
import unnamed.Drawables;
import unnamed.Errors;
import unnamed.GestureListener;
import unnamed.PanelClickListener;
import unnamed.PanelViews;
import unnamed.SeekListener;
import unnamed.ViewFinder;

public final class ReaderBrightnessPanel extends FrameLayout {

    public static final int DEFAULT_LEVEL = 0;
    public final PanelViews views;
    public final GestureDetector gestureDetector;
    @Nullable
    public BrightnessListener listener;
    public boolean autoBrightness;
    public float brightness;

    public ReaderBrightnessPanel(@NonNull final Context context,
                                 @Nullable final AttributeSet attrs,
                                 final int defStyleAttr) {
        super(context, attrs, -1);
        final Context context1 = getContext();
        // Inflated with this panel as the parent but not attached, so the root gets FrameLayout
        // layout parameters; addView then attaches it.
        final View view = LayoutInflater.from(context1).inflate(2131492905, this, false);
        addView(view);
        // Binds the child views; the id of the first missing one is reported below
        int missingId = 2131296387;
        final LinearLayout layout = (LinearLayout) ViewFinder.findChildViewById(view, 2131296387);
        if (layout != null) {
            // Each lookup is preceded by setting missingId to the id it is about to search for, so
            // a null result leaves the nested ifs with exactly that id recorded.
            missingId = 2131296795;
            final ImageView icon2 = (ImageView) ViewFinder.findChildViewById(view, 2131296795);
            if (icon2 != null) {
                missingId = 2131296796;
                final ImageView icon1 = (ImageView) ViewFinder.findChildViewById(view, 2131296796);
                if (icon1 != null) {
                    missingId = 2131297119;
                    final AppCompatSeekBar seekBar = (AppCompatSeekBar) ViewFinder.findChildViewById(view, 2131297119);
                    if (seekBar != null) {
                        missingId = 2131297218;
                        final SwitchCompat switchCompat = (SwitchCompat) ViewFinder.findChildViewById(view, 2131297218);
                        if (switchCompat != null) {
                            final LinearLayout root = (LinearLayout) view;
                            // views and gestureDetector are final, so they are assigned only on
                            // this fully successful path; every other path ends in the throw
                            // below, which satisfies the definite-assignment rule for final
                            // fields.
                            views = new PanelViews(layout, icon2, icon1, seekBar, switchCompat, 0);
                            // The same panel goes to every listener; the three PanelClickListener
                            // instances differ only in their second constructor argument.
                            gestureDetector = new GestureDetector(context1, new GestureListener(this, 1));
                            ((ImageView) views.icon1).setOnClickListener(new PanelClickListener(this, 0));
                            ((SwitchCompat) views.switchCompat).setOnClickListener(new PanelClickListener(this, 1));
                            ((AppCompatSeekBar) views.seekBar).setOnSeekBarChangeListener(new SeekListener(this, 1));
                            ((ImageView) views.icon2).setOnClickListener(new PanelClickListener(this, 2));
                            return;
                        }
                    }
                }
            }
        }
        Errors.fail("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
        // Ends the constructor if Errors.fail returns; throwing null raises a
        // NullPointerException.
        throw null;
    }

    /**
     * Delegates with a default style of 0.
     */
    public ReaderBrightnessPanel(@NonNull final Context context,
                                 @Nullable final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReaderBrightnessPanel(@NonNull final Context context) {
        this(context, null, 0);
    }

    /**
     * Resets only the flag and the icon2 drawable; the listener is not notified.
     */
    public final void clearAutoBrightness() {
        autoBrightness = false;
        final Context context = getContext();
        ((ImageView) views.icon2).setImageDrawable(Drawables.load(getResources(), 2131230971, context.getTheme()));
    }

    /**
     * GONE removes the layout from measurement as well as from view, so the panel shrinks; icon1
     * also gets a different drawable.
     */
    public final void hideAdvancedControls() {
        final PanelViews views = this.views;
        ((LinearLayout) views.layout).setVisibility(GONE);
        ((ImageView) views.icon1).setImageDrawable(Drawables.load(getResources(), 2131231024, getContext().getTheme()));
    }

    /**
     * Stored as given; null is allowed and clears the listener.
     */
    public void setListener(@Nullable final BrightnessListener listener) {
        this.listener = listener;
    }
}
