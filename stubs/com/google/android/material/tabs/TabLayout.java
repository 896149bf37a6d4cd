package com.google.android.material.tabs;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Material's TabLayout (Google's Maven repository is not reachable here): a row of
 * text tabs of equal width, one of them selected (bold, the others dimmed). A tap selects a tab, and the
 * listeners hear which tab was selected, unselected or selected again. Shrunk names the code
 * calls: x (getTabAt), F (selectTab), d (addOnTabSelectedListener); g_2 is the Tab, d_2 the
 * OnTabSelectedListener.
 */
public class TabLayout extends LinearLayout {

    public final List<g_2> tabs = new ArrayList<>();
    public final List<d_2> listeners = new ArrayList<>();
    public g_2 selected;

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public g_2 newTab() {
        return new g_2(this);
    }

    /** Adds the tab at the end; the first tab added is selected. */
    public void addTab(g_2 tab) {
        tab.position = tabs.size();
        tabs.add(tab);
        addView(tab.view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mark(tab, false);
        if (selected == null) {
            F(tab);
        }
    }

    /** getTabAt: null out of range. */
    public g_2 x(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    /** selectTab: null leaves no tab selected. */
    public void F(g_2 tab) {
        g_2 old = selected;
        if (tab == old) {
            for (d_2 listener : new ArrayList<>(listeners)) {
                if (tab != null) {
                    listener.a(tab);
                }
            }
            return;
        }
        selected = tab;
        if (old != null) {
            mark(old, false);
            for (d_2 listener : new ArrayList<>(listeners)) {
                listener.c(old);
            }
        }
        if (tab != null) {
            mark(tab, true);
            for (d_2 listener : new ArrayList<>(listeners)) {
                listener.b(tab);
            }
        }
    }

    /** The selected tab is bold and full; the others are dimmed. */
    public static void mark(g_2 tab, boolean selected) {
        tab.view.setAlpha(selected ? 1f : 0.5f);
        tab.view.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
    }

    /** addOnTabSelectedListener */
    public void d(d_2 listener) {
        listeners.add(listener);
    }

    /** Tab. Shrunk names: g (getPosition), r (setText of a string resource). */
    public static class g_2 {
        public final TextView view;
        public int position = -1;

        public g_2(TabLayout parent) {
            view = new TextView(parent.getContext());
            view.setGravity(Gravity.CENTER);
            int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            view.setOnClickListener(v -> parent.F(this));
        }

        public int g() {
            return position;
        }

        public g_2 r(int resId) {
            view.setText(resId);
            return this;
        }
    }

    /** OnTabSelectedListener. Shrunk names: a (onTabReselected), b (onTabSelected), c (onTabUnselected). */
    public interface d_2 {
        void a(g_2 tab);

        void b(g_2 tab);

        void c(g_2 tab);
    }
}
