/*
 * Implements the CacheBase backend hooks against a config content provider, querying and writing
 * through the ContentResolver under paths appended to one base content URI. Each successful write
 * or delete then broadcasts a change intent limited to this app's package. An instance built
 * without an authority registers a receiver for that intent and feeds its extras into store, so
 * its cache follows changes made by any instance. It also hands out typed option objects that read
 * and write through the inherited cache, and getInstance lazily creates one shared instance.
 */
package app.config;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import app.events.AppEvent;
import app.events.AppInfo;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * {@link CacheBase} backed by a config content provider's URIs. When constructed without an
 * explicit authority, it registers a broadcast receiver that keeps the in-memory cache in sync
 * with config change broadcasts.
 */
@SuppressWarnings("unused")
public final class ProviderConfigStore extends CacheBase {
	/**
	 * Volatile is needed for the double-checked locking in getInstance, so a thread that skips the
	 * lock never sees a partly built instance.
	 */
	public static volatile ProviderConfigStore instance;
	public static final Object lock = new Object();

	public static ProviderConfigStore getInstance(Context context) {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					// A null authority selects the default URI and registers the change receiver,
					// so the shared instance tracks broadcasts.
					instance = new ProviderConfigStore(context.getApplicationContext(), null);
				}
			}
		}
		return instance;
	}

	/**
	 * Local change receiver. Keeps the cache up to date when a config change is broadcast.
	 */
	public final BroadcastReceiver changeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// A null name extra makes store evict the whole group and mark it unloaded, and a
				// null group makes it do nothing. A null value is cached as a known-missing key,
				// which is what deleteValue broadcasts.
				store(intent.getStringExtra("group"), intent.getStringExtra("name"), intent.getStringExtra("value"));
			} catch (Exception ignore) {
			}
		}
	};

	/**
	 * The base URI
	 */
	public final String uri;

	public final Context context;

	/**
	 * ProviderConfigStore constructor.
	 *
	 * @param context Context
	 * @param authority the content authority, or null for the default one
	 */
	public ProviderConfigStore(Context context, String authority) {
		this.context = context;
		if (authority != null) {
			this.uri = "content://" + authority + "/";
		} else {
			this.uri = "content://" + AppInfo.get(context).getPackageName() + ".config/";
			// RECEIVER_NOT_EXPORTED keeps other apps from delivering this action to the receiver.
			context.registerReceiver(changeReceiver, new IntentFilter(AppEvent.CONFIG_OPTION_CHANGE.getEventName(context)), Context.RECEIVER_NOT_EXPORTED);
		}
	}

	@Override
	public String fetchValue(String group, String key) throws Exception {
		// Group and key go as selection arguments. The first column of the first row is the value,
		// and no row yields null, which lookup caches as a negative result.
		try (Cursor cursor = context.getContentResolver().query(buildUri("get"), new String[0], null, new String[]{group, key}, null)) {
			if (cursor.moveToNext()) {
				return cursor.getString(0);
			}
		}
		return null;
	}

	@Override
	public List<String> fetchGroups() throws Exception {
		var list = new LinkedList<String>();
		try (Cursor cursor = context.getContentResolver().query(buildUri("groups"), new String[0], null, new String[0], null)) {
			while (cursor.moveToNext()) {
				list.add(cursor.getString(0));
			}
		}
		return list;
	}

	@Override
	public Map<String, String> fetchGroupValues(String group) throws Exception {
		// Column 0 is the key and column 1 the value. Rows with a null key are skipped, and null
		// values are later cached by store as missing.
		try (Cursor cursor = context.getContentResolver().query(buildUri("values"), new String[0], null, new String[]{group}, null)) {
			var map = new HashMap<String, String>();
			while (cursor.moveToNext()) {
				String key = cursor.getString(0);
				if (key != null) {
					map.put(key, cursor.getString(1));
				}
			}
			return map;
		}
	}

	@Override
	public void persistValue(String group, String key, String value) throws Exception {
		var values = new ContentValues();
		values.put("groupName", group);
		values.put("name", key);
		values.put("value", value);
		context.getContentResolver().insert(buildUri("set"), values);
		// The broadcast only follows a successful insert. If insert throws, writeValue leaves the
		// cache unchanged.
		broadcastChange(group, key, value);
	}

	@Override
	public void deleteValue(String group, String key) throws Exception {
		context.getContentResolver().delete(buildUri("delete"), null, new String[]{group, key});
		// A null value tells receivers the key now has no stored value.
		broadcastChange(group, key, null);
	}

	// Option factories - return a new object
	public BooleanOption booleanOption(String groupName, String optionName, boolean defaultValue) {
		return new BooleanOption(this, groupName, optionName, defaultValue);
	}

	public <T extends Enum<T>> EnumOption<T> enumOption(String groupName, String optionName, T defaultValue) {
		return new EnumOption<>(this, groupName, optionName, defaultValue);
	}

	public IntOption intOption(String groupName, String optionName, int minValue, int maxValue, int defaultValue) {
		return new IntOption(this, groupName, optionName, minValue, maxValue, defaultValue);
	}

	public LongOption longOption(String groupName, String optionName, long defaultValue) {
		return new LongOption(this, groupName, optionName, defaultValue);
	}

	/**
	 * Broadcasts a config change event.
	 */
	public final void broadcastChange(String groupName, String optionName, String value) {
		Intent i = new Intent(AppEvent.CONFIG_OPTION_CHANGE.getEventName(context))
				.putExtra("group", groupName).putExtra("name", optionName).putExtra("value", value)
				.setPackage(context.getPackageName());
		context.sendBroadcast(i);
	}

	public StringListOption stringListOption(String groupName, String optionName, List<String> defaultValue, String delimiter) {
		return new StringListOption(this, groupName, optionName, defaultValue, delimiter);
	}

	public StringOption stringOption(String groupName, String optionName, String defaultValue) {
		return new StringOption(this, groupName, optionName, defaultValue);
	}

	public final Uri buildUri(String path) {
		return Uri.parse(this.uri + path);
	}
}
