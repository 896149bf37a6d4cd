/*
 * Non-premium app identity holding a package name; the no-argument form uses a fixed default name.
 */
package app.events;

public class DefaultAppInfo extends AppInfo {
	public final String packageName;

	public DefaultAppInfo() {
		this("org.geometerplus.zlibrary.ui.android");
	}

	public DefaultAppInfo(String packageName) {
		this.packageName = packageName;
	}

	@Override
	public String getPackageName() {
		return packageName;
	}

	@Override
	public boolean isPremium() {
		return false;
	}
}
