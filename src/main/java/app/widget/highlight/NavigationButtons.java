/*
 * Manages a navigation button bar added beside a page view inside its RelativeLayout parent. It
 * creates the bar on demand, places it away from the given regions and wires five buttons to one
 * listener. Showing and hiding are both posted to the view's message queue.
 */
package app.widget.highlight;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import app.util.ViewUtil;
import app.resources.ResourceIds;
import app.widget.ViewIds;

import java.util.List;

public abstract class NavigationButtons {
	public static View inflateButtons(View pageView) {
		final ViewParent parent = pageView.getParent();
		// Only a RelativeLayout parent can hold the bar; with any other parent this returns null
		// and showButtons does nothing.
		if (!(parent instanceof RelativeLayout)) {
			return null;
		}
		final RelativeLayout container = (RelativeLayout) parent;
		return ViewUtil.findOrCreate(
				container,
				ViewIds.navigationButtons,
				() -> {
					// The supplier inflates the layout into the container, then fetches the new
					// bar by its id, which must be present.
					RelativeLayout.inflate(container.getContext(), ResourceIds.navButtonsLayout, container);
					return ViewUtil.requireViewById(container, ViewIds.navigationButtons);
				}
		);
	}

	public static View findButtons(View pageView) {
		final ViewParent parent = pageView.getParent();
		return parent instanceof View ? ViewUtil.findViewById((View)parent, ViewIds.navigationButtons) : null;
	}

	public static void hideButtons(View pageView) {
		final View buttons = findButtons(pageView);
		if ((buttons != null) && (buttons.getVisibility() == View.VISIBLE)) {
			// Posting keeps this change in order with showButtons, which also posts its work.
			buttons.post(() -> buttons.setVisibility(View.GONE));
		}
	}

	private static final int pad = 20;

	public static void showButtons(View pageView, List<Rect> regions, View.OnClickListener listener) {
		pageView.post(() -> {
			final View buttons = inflateButtons(pageView);
			if (buttons == null) {
				return;
			}
			final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
			);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			if (!regions.isEmpty()) {
				// The top and bottom of the union of all regions. For example, regions spanning
				// 100..200 and 300..400 on a 1000 px page give top 100 and below 600.
				int top = Integer.MAX_VALUE;
				int bottom = Integer.MIN_VALUE;
				for (Rect rect : regions) {
					top = Math.min(top, rect.top);
					bottom = Math.max(bottom, rect.bottom);
				}
				final int below = pageView.getHeight() - bottom;
				// The bar goes on the side with more free space and is pinned there only if that
				// gap is larger than the bar height plus pad; otherwise it is centered. With top
				// 100, below 600 and an 80 px bar, below wins and 600 > 100, so the bar is aligned
				// to the bottom.
				if (top > below) {
					layoutParams.addRule(
							top > buttons.getHeight() + pad
							? RelativeLayout.ALIGN_PARENT_TOP
							: RelativeLayout.CENTER_VERTICAL
					);
				} else {
					layoutParams.addRule(
							below > buttons.getHeight() + pad
							? RelativeLayout.ALIGN_PARENT_BOTTOM
							: RelativeLayout.CENTER_VERTICAL
					);
				}
			} else {
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			}
			buttons.setLayoutParams(layoutParams);

			final int[] buttonIds = {
					ViewIds.firstButton,
					ViewIds.secondButton,
					ViewIds.thirdButton,
					ViewIds.fourthButton,
					ViewIds.fifthButton,
			};
			for (int id : buttonIds) {
				ViewUtil.requireViewById(buttons, id).setOnClickListener(listener);
			}

			buttons.setVisibility(View.VISIBLE);
			buttons.requestFocus();
		});
	}
}
