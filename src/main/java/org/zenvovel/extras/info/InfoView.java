package org.zenvovel.extras.info;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.widget.animation.ViewFader;

/** A banner with a line of text that fades in, and out again after a while. */
public final class InfoView extends TextView {
    private final Runnable hide = () -> ViewFader.fadeOut(this);

    public InfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the text above the view with that id, or at the bottom of the parent for null. */
    public void show(String text, Integer viewId) {
        setText(text);
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (viewId != null) {
            params.addRule(RelativeLayout.ABOVE, viewId);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        setLayoutParams(params);
        ViewFader.fadeIn(this);
        removeCallbacks(hide);
        postDelayed(hide, 3000);
    }
}
