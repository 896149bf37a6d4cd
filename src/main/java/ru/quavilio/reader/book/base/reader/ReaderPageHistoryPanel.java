/*
 * Keeps the reader's page-jump history in two stacks and shows it as an overlay with back and
 * forward labels. pushPage records the page being left on backStack, empties forward history and
 * makes the panel visible; updateNavTexts and updateNavButtons then derive label text and button
 * visibility from the stack tops and the reversed flag. reset empties both stacks and hides the
 * panel again. The constructor inflates the layout, resolves five required TextViews into the
 * binding and attaches four click listeners, each built with this panel and a code from 0 to 3.
 */
package ru.quavilio.reader.book.base.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Stack;

import unnamed.Errors;
import unnamed.PageHistoryClickListener;
import unnamed.PageHistoryListener;
import unnamed.PageHistoryPanelBinding;
import unnamed.ViewLookup;

public final class ReaderPageHistoryPanel extends FrameLayout {
  public static final int defaultMode = 0;
  public final PageHistoryPanelBinding binding;
  public PageHistoryListener listener;
  public boolean reversed;
  /**
   * Page passed to the most recent pushPage call.
   */
  public int currentPage;
  public boolean active;
  /**
   * Pages that were left, most recent on top; its top is what the back label shows.
   */
  public final Stack<Integer> backStack = new Stack<>();
  /**
   * Its top labels the forward button; in the code here it is only ever emptied, by pushPage and
   * reset.
   */
  public final Stack<Integer> forwardStack = new Stack<>();

  public ReaderPageHistoryPanel(Context context) {
    this(context, null, 0);
  }

  public ReaderPageHistoryPanel(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ReaderPageHistoryPanel(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, -1);
    var view = LayoutInflater.from(getContext()).inflate(2131492928, this, false);
    addView(view);
    // Holds the ID looked up last, so the error raised after the block names the exact view that
    // was missing.
    int id;
    // Leaving this block early means a required child view is missing.
    lookup: {
      id = 2131296447;
      var b = (TextView) ViewLookup.findChild(view, id);
      if (b == null) {
        break lookup;
      }
      id = 2131296464;
      var b2 = (TextView) ViewLookup.findChild(view, id);
      if (b2 == null) {
        break lookup;
      }
      id = 2131296470;
      var b3 = (TextView) ViewLookup.findChild(view, id);
      if (b3 == null) {
        break lookup;
      }
      id = 2131296531;
      View b4 = (TextView) ViewLookup.findChild(view, id);
      if (b4 == null) {
        break lookup;
      }
      id = 2131297410;
      var b5 = (TextView) ViewLookup.findChild(view, id);
      if (b5 == null) {
        break lookup;
      }

      // binding is final and is assigned only on this path, so every other path out of the
      // constructor must end in a throw.
      binding = new PageHistoryPanelBinding((FrameLayout) view, b, b2, b3, b4, b5);
      b4.setOnClickListener(new PageHistoryClickListener(this, 0));
      ((TextView) binding.forwardButton).setOnClickListener(new PageHistoryClickListener(this, 1));
      ((TextView) binding.actionButton).setOnClickListener(new PageHistoryClickListener(this, 2));
      ((TextView) binding.alternateButton).setOnClickListener(new PageHistoryClickListener(this, 3));
      return;
    }
    Errors.raise("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    // If Errors.raise ever returns, throw null raises a NullPointerException, so the constructor
    // can never finish without a binding.
    throw null;
  }

  public final void pushPage(int page, int previous) {
    // A jump to the page already shown records nothing; pushPage(7, 7) leaves both stacks and the
    // visibility unchanged.
    if (page == previous) {
      return;
    }
    if (getVisibility() != VISIBLE) {
      setVisibility(VISIBLE);
    }
    currentPage = page;
    // No de-duplication: pushPage(12, 3) puts 3 on top, and the back label then reads page 4.
    backStack.push(previous);
    // A new jump discards forward history, and button visibility is refreshed only when that stack
    // actually changed.
    if (!forwardStack.isEmpty()) {
      forwardStack.clear();
      updateNavButtons();
    }
    updateNavTexts();
  }

  public final void reset() {
    backStack.clear();
    forwardStack.clear();
    // GONE hides the panel and frees its layout space until the next pushPage makes it visible
    // again.
    setVisibility(GONE);
    active = false;
    ((FrameLayout) binding.root).setVisibility(VISIBLE);
  }

  public final void updateNavButtons() {
    // When reversed, the forward and alternate buttons take turns: exactly one is visible, chosen
    // by whether forward history exists. INVISIBLE keeps their space, so the neighbouring views do
    // not shift.
    if (reversed) {
      if (forwardStack.isEmpty()) {
        ((TextView) binding.forwardButton).setVisibility(INVISIBLE);
        ((TextView) binding.alternateButton).setVisibility(VISIBLE);
      } else {
        ((TextView) binding.forwardButton).setVisibility(VISIBLE);
        ((TextView) binding.alternateButton).setVisibility(INVISIBLE);
      }
    } else {
      ((TextView) binding.alternateButton).setVisibility(INVISIBLE);
      // In normal order the alternate button is never shown, and the forward button appears only
      // when it has a page to go to.
      if (forwardStack.isEmpty()) {
        ((TextView) binding.forwardButton).setVisibility(INVISIBLE);
      } else {
        ((TextView) binding.forwardButton).setVisibility(VISIBLE);
      }
    }
  }

  public final void updateNavTexts() {
    var ctx = getContext();
    // An empty stack clears the label instead of showing a page number.
    if (backStack.isEmpty()) {
      ((TextView) binding.backButton).setText("");
    } else {
      // peek reads without removing, and one is added before formatting, so a stored 4 is shown as
      // page 5.
      Integer top = backStack.peek();
      ((TextView) binding.backButton).setText(ctx.getString(2131886247, Integer.valueOf(top.intValue() + 1)));
    }
    if (forwardStack.isEmpty()) {
      ((TextView) binding.forwardButton).setText("");
    } else {
      Integer top = forwardStack.peek();
      ((TextView) binding.forwardButton).setText(ctx.getString(2131886246, Integer.valueOf(top.intValue() + 1)));
    }
  }

  public void setListener(PageHistoryListener listener) { this.listener = listener; }

  /**
   * All five text views take the same colour, so the panel keeps a single text colour.
   */
  public void setTextColor(int c) {
    ((TextView) binding.forwardButton).setTextColor(c);
    ((TextView) binding.titleText).setTextColor(c);
    ((TextView) binding.alternateButton).setTextColor(c);
    ((TextView) binding.backButton).setTextColor(c);
    ((TextView) binding.actionButton).setTextColor(c);
  }
}
