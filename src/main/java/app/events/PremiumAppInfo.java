/*
 * Premium app identity with a fixed package name.
 */
package app.events;

public class PremiumAppInfo extends AppInfo {
	@Override
	public String getPackageName() {
		return "com.fbreader";
	}

	@Override
	public boolean isPremium() {
		return true;
	}
}
