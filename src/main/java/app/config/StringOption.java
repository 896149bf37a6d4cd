package app.config;

/**
 * A free-text cached option. No parsing on read or write — the raw cached string <em>is</em> the
 * value. A {@code null} default is normalised to {@code ""} by {@link OptionBase}, so callers
 * don't have to special-case absent values.
 */
public final class StringOption extends OptionBase {
	public StringOption(ProviderConfigStore provider, String groupName, String name, String defaultValue) {
		super(provider, groupName, name, defaultValue);
	}

	public String getValue() {
		return read();
	}

	public void setValue(String newValue) {
		// Null is ignored; passing the default instead removes the stored value.
		if (newValue == null) return;
		write(newValue);
	}
}
