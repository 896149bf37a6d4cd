/*
 * Works out the running app's identity and caches it as a process-wide singleton, which AppEvent
 * reads. create first matches the context's package against the premium package name. For one
 * shared plugin package it finds the current process by pid and checks its name. Any other package
 * is wrapped as a non-premium identity under its own name.
 */
package app.events;

import android.app.ActivityManager;
import android.content.Context;

public abstract class AppInfo {
	public static volatile AppInfo ourInstance;

	public static AppInfo get(Context context) {
		if (ourInstance == null) {
			ourInstance = AppInfo.create(context);
		}
		return ourInstance;
	}

	public static AppInfo create(final Context context) {
		final String packageName = context.getPackageName();

		final AppInfo premium = new PremiumAppInfo();
		if (premium.getPackageName().equals(packageName)) {
			return premium;
		}

		if ("org.geometerplus.fbreader.plugin.djvu".equals(packageName)) {
			// The premium and the free plugin share this package name,
			// so the current process name tells them apart.

			final int pid = android.os.Process.myPid();
			final ActivityManager manager =
					(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			String processName = null;
			for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
				if (pid == processInfo.pid) {
					processName = processInfo.processName;
					break;
				}
			}
			// No matching process, or a name without the "premium" suffix, falls back to the fixed
			// default package name.
			if (processName == null || !processName.endsWith("premium")) {
				return new DefaultAppInfo();
			}
		} else {
			return new DefaultAppInfo(packageName);
		}
		return premium;
	}

	public abstract String getPackageName();

	public abstract boolean isPremium();
}
