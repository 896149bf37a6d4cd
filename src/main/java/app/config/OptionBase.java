package app.config;

import app.util.Pair;

/**
 * Shared {@link Pair} key + owning {@link ProviderConfigStore} reference for the typed options
 * created by the factory methods on {@link ProviderConfigStore}.
 */
public abstract class OptionBase {
	public final ProviderConfigStore owner;
	public final Pair<String, String> key;

	/**
	 * Default raw value, never null. Returned by {@link #read()} when the store has no value, and
	 * compared against in {@link #write} to decide between storing and deleting the value.
	 */
	public String defaultValue;

	public OptionBase(ProviderConfigStore provider, String groupName, String name, String defaultValue) {
		this.owner = provider;
		this.key = new Pair<>(groupName, name);
		// The default is never null, so read() and the equals call in write() never see null.
		this.defaultValue = defaultValue != null ? defaultValue : "";
	}

	/**
	 * Returns the raw cached string for this key, loading from the backend on a cache miss.
	 * {@link CacheBase} negative-caches the "backend has no value" case so a missing key is only
	 * looked up once per process.
	 */
	public final String read() {
		// Never returns nullMarker; a missing or failed value yields the default string.
		return owner.lookup(key, defaultValue);
	}

	/**
	 * Writes the raw value. When it equals the default value the stored value is removed instead.
	 */
	public final void write(String rawValue) {
		// Writing the default deletes the stored entry, so the option then follows its default
		// rather than a stored copy.
		if (!defaultValue.equals(rawValue)) {
			owner.writeValue(key, rawValue);
		} else {
			owner.remove(key);
		}
	}
}
