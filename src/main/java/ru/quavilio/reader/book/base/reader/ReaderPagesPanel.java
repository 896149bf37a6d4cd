/*
 * Page slider panel: it inflates a layout holding a SeekBar and two TextViews, stores them in a
 * ViewTriple and passes seek events to a PagesSeekBarListener built with this panel and its
 * context. Callers set the range and position through setMaxPages and setPage, and show or hide
 * the second view with setBackgroundLoading. The listener field holds whatever PagesPanelListener
 * was set through setListener.
 */
package ru.quavilio.reader.book.base.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import unnamed.Errors;
import unnamed.PagesPanelListener;
import unnamed.PagesSeekBarListener;
import unnamed.ViewLookup;
import unnamed.ViewTriple;

public final class ReaderPagesPanel extends FrameLayout {
  public final ViewTriple binding;
  public PagesPanelListener listener;

  public ReaderPagesPanel(Context context) {
    this(context, null, 0);
  }

  public ReaderPagesPanel(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
  }

  public ReaderPagesPanel(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, -1);
    var ctx = getContext();

    View view = LayoutInflater.from(ctx).inflate(2131492929, this, false);
    addView(view);
    // Holds the last looked-up ID so the shared error after the block can name the view that was
    // missing.
    int id;
    // Leaving this block early means a required child view is missing.
    lookup: {
      id = 2131297120;
      SeekBar seekBar = (SeekBar) ViewLookup.findChild(view, id);
      // A missing SeekBar is raised right here; missing text views instead leave the block and
      // reach the shared raise below.
      if (seekBar == null) {
        Errors.raise("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
        throw null;
      }

      id = 2131297360;

      TextView tv1 = (TextView) ViewLookup.findChild(view, id);
      if (tv1 == null)
        break lookup;

      id = 2131297370;

      TextView tv2 = (TextView) ViewLookup.findChild(view, id);
      if (tv2 == null)
        break lookup;

      LinearLayout layout = (LinearLayout) view;
      // The setters cast binding.first to SeekBar and binding.second to TextView, so the argument
      // order here is relied on.
      binding = new ViewTriple(2, seekBar, tv1, tv2);

      seekBar.setOnSeekBarChangeListener(new PagesSeekBarListener(this, ctx));
      return;
    }
    Errors.raise("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    throw null;
  }

  /**
   * SeekBar keeps progress inside its range, so order matters: after setMaxPages(100),
   * setPage(150) shows 100.
   */
  public void setMaxPages(int max) {
    ((SeekBar) binding.first).setMax(max);
  }
  public void setPage(int page) {
    ((SeekBar) binding.first).setProgress(page);
  }

  /**
   * GONE rather than INVISIBLE, so the view gives up its layout space while nothing is loading.
   */
  public void setBackgroundLoading(boolean loading) {
    ((TextView) binding.second).setVisibility(loading ? VISIBLE : GONE);
  }

  public void setListener(PagesPanelListener listener) {
    this.listener = listener;
  }
}
