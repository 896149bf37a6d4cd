/*
 * Builds event names from the app's resolved package name, e.g. "<package>.event.SYNC_UPDATED".
 */
package app.events;

import android.content.Context;

public enum AppEvent {
	CONFIG_OPTION_CHANGE,
	LIBRARY_BOOK,
	LIBRARY_BUILD,
	SYNC_UPDATED;

	public String getEventName(Context context) {
		return AppInfo.get(context).getPackageName() + ".event." + name();
	}
}
