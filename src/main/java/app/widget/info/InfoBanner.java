/*
 * Shows an info message in a view inflated into the layout's RelativeLayout parent, or hides a
 * visible one when the message is null. Layouts with any other parent are ignored.
 */
package app.widget.info;

import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import app.util.ViewUtil;
import app.resources.ResourceIds;
import app.widget.ViewIds;

import org.zenvovel.extras.info.InfoView;

public abstract class InfoBanner {
	public static void showInfo(View layout, String info, Integer viewId) {
		final ViewParent parent = layout.getParent();
		if (!(parent instanceof RelativeLayout)) {
			return;
		}

		final RelativeLayout container = (RelativeLayout) parent;
		if (info != null) {
			final InfoView infoView = ViewUtil.findOrCreate(
					container,
					ViewIds.infoView,
					() -> {
						View.inflate(container.getContext(), ResourceIds.infoLayout, container);
						return (InfoView)ViewUtil.requireViewById(container, ViewIds.infoView);
					}
			);
			if (infoView != null) {
				infoView.show(info, viewId);
			}
		} else {
			final InfoView infoView = (InfoView)ViewUtil.findViewById(container, ViewIds.infoView);
			if ((infoView != null) && (infoView.getVisibility() == View.VISIBLE)) {
				// Hiding only looks the view up and never inflates it. It is posted, and only a
				// visible view is touched, so a missing banner costs nothing.
				infoView.post(() -> infoView.setVisibility(View.GONE));
			}
		}
	}
}
