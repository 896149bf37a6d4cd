package app.config;

import app.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shared in-process cache and bookkeeping for config stores. Hosts the {@code entries} map, the
 * {@code loadedGroups} set, and the core operations ({@link #lookup}, {@link #snapshot},
 * {@link #loadGroup}, {@link #store}) all written against the small set of backend-specific
 * template hooks declared later in this class.
 */
public abstract class CacheBase {
	/**
	 * Sentinel stored in the in-process cache to represent "backend has no value for this key".
	 * Compared by reference identity. Cached so we can distinguish "negative result already
	 * observed" from "miss, must query backend" without paying an extra lookup.
	 */
	public final String nullMarker = new String("__NULL__");

	/**
	 * Memoised backend reads. Stored as a {@code synchronizedMap} so concurrent reads from
	 * different threads don't need extra locking; iteration in {@link #snapshot()} still wraps
	 * itself in an explicit block under the same monitor.
	 */
	public final Map<Pair<String, String>, String> entries = Collections.synchronizedMap(new HashMap<>());

	/** Groups whose full contents have been seeded into {@link #entries} via {@link #loadGroup}. */
	public final Set<String> loadedGroups = Collections.synchronizedSet(new HashSet<>());

	/**
	 * Reads a single value through the cache. Returns the cached value if present, performs a
	 * single backend lookup on first miss, and falls back to {@code defaultValue} when the backend
	 * has no value (or threw). Negative results are cached too, so a missing key is only
	 * looked up once per process.
	 */
	public final String lookup(Pair<String, String> key, String defaultValue) {
		// A null here means the key was never cached; a cached miss holds nullMarker instead.
		String rawValue = entries.get(key);
		if (rawValue == null) {
			// Short-circuit missing keys if their group has already been fully loaded
			if (loadedGroups.contains(key.first)) {
				// A loaded group holds every key the backend had, so absence means no value and
				// the backend is not asked.
				rawValue = nullMarker;
			} else {
				try {
					rawValue = fetchValue(key.first, key.second);
				} catch (Exception ignore) {
					// The failure is not cached, so the next lookup for this key queries the
					// backend again.
					return defaultValue;
				}
				if (rawValue == null) {
					// Record the missing value with the sentinel
					rawValue = nullMarker;
				}
			}
			entries.put(key, rawValue);
		}
		// Identity comparison: a backend string that reads "__NULL__" is a different object and is
		// returned as a real value.
		return rawValue == nullMarker ? defaultValue : rawValue;
	}

	/**
	 * Returns a snapshot of every cached entry, after force-loading every group that exists
	 * in the backend.
	 */
	public final List<Pair<Pair<String, String>, String>> snapshot() {
		// Force-load every group that exists in the backend so the snapshot is complete, not
		// just "the groups and keys some code path happened to ask for". This runs before the
		// entries monitor is taken: loadGroup holds loadedGroups and then takes entries, and the
		// opposite order here would deadlock with it.
		for (String group : listGroups()) {
			loadGroup(group);
		}
		// Iterating a synchronizedMap view needs the map's own monitor.
		synchronized (entries) {
			List<Pair<Pair<String, String>, String>> list = new ArrayList<>(entries.size());
			for (var entry : entries.entrySet()) {
				list.add(new Pair<>(entry.getKey(), entry.getValue()));
			}
			return list;
		}
	}

	/**
	 * Returns every distinct group name known to the backend (loaded or not), or an empty list if
	 * the backend fails. Used by {@link #snapshot()} to walk the full store.
	 */
	public List<String> listGroups() {
		List<String> groups;
		try {
			groups = fetchGroups();
		} catch (Exception ignore) {
			groups = Collections.emptyList();
		}
		return groups;
	}

	/**
	 * Eagerly populates the in-process cache with every key in {@code groupName}. Idempotent —
	 * a group is loaded at most once per process (see {@link #loadedGroups}).
	 */
	public final void loadGroup(String groupName) {
		synchronized (loadedGroups) {
			if (loadedGroups.contains(groupName)) {
				return;
			}
			Map<String, String> values;
			try {
				values = fetchGroupValues(groupName);
			} catch (Exception e) {
				// The group stays unmarked on failure, so a later snapshot or loadGroup retries
				// it.
				return;
			}
			for (var e : values.entrySet()) {
				// Null values from the backend are cached as nullMarker by store.
				store(groupName, e.getKey(), e.getValue());
			}
			// Marked only after every value is cached, so lookup never short-circuits a key that
			// is about to be stored.
			loadedGroups.add(groupName);
		}
	}

	/**
	 * Caches {@code value} under {@code (groupName, key)} without writing to the backend. With a
	 * non-null {@code key} this is a single put. With a null {@code key}, it evicts every cached
	 * entry in {@code groupName}. Used by external-change notifications.
	 */
	public final void store(String groupName, String key, String value) {
		// Notifications without a group are dropped.
		if (groupName == null)
			return;
		if (key != null) {
			entries.put(new Pair<>(groupName, key), value != null ? value : nullMarker);
		} else {
			// The group is no longer fully cached, so lookup asks the backend again. Both monitors
			// are taken in loadGroup's order, loadedGroups then entries; iterating the key set
			// needs the entries monitor.
			synchronized (loadedGroups) {
				loadedGroups.remove(groupName);
				synchronized (entries) {
					// Matching keys are collected first so the key set is not modified while it is
					// being iterated.
					Set<Pair<String, String>> keys = new HashSet<>();
					for (var k : entries.keySet()) {
						if (groupName.equals(k.first)) {
							keys.add(k);
						}
					}
					for (var k : keys) {
						entries.remove(k);
					}
				}
			}
		}
	}

	/**
	 * Writes a value to both the cache and the backend. No-op if the value is unchanged from the
	 * cached one. Errors from the backend are swallowed — the cache is left untouched on failure.
	 */
	public final void writeValue(Pair<String, String> key, String value) {
		String prev = entries.get(key);
		// A cached nullMarker or an uncached key never matches, so the write always goes to the
		// backend.
		if (prev != null && prev.equals(value)) {
			return;
		}

		try {
			persistValue(key.first, key.second, value);
		} catch (Exception ignore) {
			return;
		}

		// The cache changes only after the backend accepted the write.
		entries.put(key, value);
	}

	/**
	 * Removes a single value from both the cache and the backend. The cache entry is replaced
	 * with {@link #nullMarker} (instead of being removed entirely) so a future {@link #lookup}
	 * sees the negative result without re-querying the backend. Backend errors are swallowed.
	 */
	public final void remove(Pair<String, String> key) {
		try {
			deleteValue(key.first, key.second);
			// If deleteValue throws, the cache keeps its previous value.
			entries.put(key, nullMarker);
		} catch (Exception ignore) {
		}
	}

	// -----------------------------------------------------------------------------------------
	// Backend hooks. Subclasses are expected to return null from {@link #fetchValue} when the
	// key isn't present, and to throw on any error (the base class swallows the exception).
	// -----------------------------------------------------------------------------------------

	public abstract String fetchValue(String group, String key) throws Exception;

	public abstract List<String> fetchGroups() throws Exception;

	public abstract Map<String, String> fetchGroupValues(String group) throws Exception;

	public abstract void persistValue(String group, String key, String value) throws Exception;

	public abstract void deleteValue(String group, String key) throws Exception;
}
