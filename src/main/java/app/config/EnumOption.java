package app.config;

/**
 * A {@link Enum}-backed cached option. The stored form is {@code String.valueOf(value)}. Reading
 * looks up the name and keeps the previous value if it no longer matches an entry in
 * {@code enumType}.
 */
public final class EnumOption<T extends Enum<T>> extends OptionBase {
	public EnumOption(ProviderConfigStore provider, String groupName, String name, T defaultValue) {
		super(provider, groupName, name, String.valueOf(defaultValue));
		// defaultValue must be non-null; getDeclaringClass also works for constants that have
		// bodies.
		this.enumType = defaultValue.getDeclaringClass();
		this.value = defaultValue;
	}

	public final Class<T> enumType;

	/** Memoised typed value; refreshed whenever {@link #read()} returns a new raw string. */
	public T value;

	/** Raw string the typed {@link #value} was last parsed from. */
	public String lastRaw;

	public synchronized T getValue() {
		String rawValue = read();
		if (!rawValue.equals(lastRaw)) {
			lastRaw = rawValue;
			try {
				// An unknown name keeps the previous value. lastRaw is still updated, so the same
				// bad string is not parsed again.
				value = Enum.valueOf(enumType, rawValue);
			} catch (Throwable ignore) {
			}
		}
		return value;
	}
}
