package app.config;

/**
 * An integer-typed cached option. Values are clamped to {@code [min, max]} on both read and write.
 */
public final class IntOption extends OptionBase {
	public IntOption(ProviderConfigStore provider, String groupName, String name, int min, int max, int defaultValue) {
		// The default is clamped, so the stored default is always within [min, max].
		super(provider, groupName, name, String.valueOf(clamp(defaultValue, min, max)));
		this.min = min;
		this.max = max;
	}

	public static int clamp(int value, int min, int max) {
		// For example, clamp(15, 0, 10) is 10. When min > max, the result is always max.
		return Math.min(max, Math.max(min, value));
	}

	public final int min;
	public final int max;

	/** Memoised clamped value; refreshed whenever {@link #read()} returns a new raw string. */
	public int value;

	/** Raw string the clamped {@link #value} was last parsed from. */
	public String lastRaw;

	public int getValue() {
		String rawValue = read();
		if (!rawValue.equals(lastRaw)) {
			lastRaw = rawValue;
			try {
				// Malformed text keeps the previous value and is not parsed again until the raw
				// string changes.
				value = clamp(Integer.parseInt(rawValue), min, max);
			} catch (NumberFormatException ignore) {
			}
		}
		return value;
	}

	public void setValue(int newValue) {
		value = clamp(newValue, min, max);
		// Setting lastRaw first spares the next getValue a reparse of what was just written.
		lastRaw = String.valueOf(value);
		write(lastRaw);
	}
}
