package app.reader.view;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class CenteringItemDecoration extends RecyclerView.ItemDecoration {

  @Override
  public void getItemOffsets(Rect outRect, View v,
                        RecyclerView parent,
                        RecyclerView.State s) {
    super.getItemOffsets(outRect, v, parent, s);
    // Padding that centres the end items, e.g. parent 1080 and item 600 give 540 − 300 = 240.
    final int sidePadding = parent.getWidth() / 2
            - v.getWidth() / 2;
    ViewGroup.MarginLayoutParams params =
            (ViewGroup.MarginLayoutParams)
                    v.getLayoutParams();
    // Only the item where getChildAdapterPosition is 0 gets left padding, and the one at the last index right padding.
    // A single item gets only the left.
    if ((parent.getChildAdapterPosition(v) == 0)) {
      params.leftMargin = 0;
      setOffset(outRect, sidePadding, true);
    } else if ((parent.getChildAdapterPosition(v) ==
            s.getItemCount() - 1)) {
      params.rightMargin = 0;
      setOffset(outRect, sidePadding, false);
    }
  }

  public final void setOffset(Rect outRect, int offset,
                         boolean bLeft) {
    if (bLeft)
      outRect.left = offset;
    else
      outRect.right = offset;
  }
}
