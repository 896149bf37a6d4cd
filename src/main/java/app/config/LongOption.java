package app.config;

/**
 * A long-typed cached option, used for ARGB color values. Reads accept only values passing
 * {@code NumberChecks.isValidColor} (made fully opaque) and otherwise fall back to {@code -1},
 * used as a "no value" sentinel. Writes are not provided.
 */
@SuppressWarnings({"SameParameterValue", "UnusedReturnValue", "unused"})
public final class LongOption extends OptionBase {
	public LongOption(ProviderConfigStore provider, String groupName, String name, long defaultValue) {
		super(provider, groupName, name, String.valueOf(defaultValue));
	}

	/** Memoised typed value; refreshed whenever {@link #read()} returns a new raw string. */
	public long value = -1;

	/** Raw string the typed {@link #value} was last parsed from. */
	public String lastRaw;

	public long getValue() {
		String rawValue = read();
		if (!rawValue.equals(lastRaw)) {
			lastRaw = rawValue;
			try {
				long num = Long.parseLong(rawValue);
				// The OR sets only bits 24–31 (alpha). For example, 0x123456 becomes 0xFF123456,
				// which is 4279383126.
				value = app.util.NumberChecks.isValidColor(num) ? num | 0xff000000L : -1;
			} catch (NumberFormatException ignore) {
				// Unparseable text gives the same -1 as an invalid color.
				value = -1;
			}
		}
		return value;
	}
}
