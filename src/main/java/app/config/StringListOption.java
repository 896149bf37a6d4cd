package app.config;

import app.util.StringLists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list-of-strings cached option, persisted as a single delimited string via
 * {@link StringLists#join}/{@link StringLists#split}.
 */
public class StringListOption extends OptionBase {
	public final String delimiter;
	public List<String> values;
	public String lastRaw;

	public StringListOption(ProviderConfigStore provider, String groupName, String name, List<String> defaultValue, String delimiter) {
		super(provider, groupName, name, StringLists.join(defaultValue, delimiter));
		this.delimiter = delimiter;
	}

	public List<String> getValue() {
		String rawValue = read();
		// The string is split only when the raw value changed since the last read.
		if (!rawValue.equals(lastRaw)) {
			lastRaw = rawValue;
			values = StringLists.split(rawValue, delimiter);
		}
		// Callers get a copy, so a list they edit and pass to setValue differs from the one held.
		return new ArrayList<>(values);
	}

	public void setValue(List<String> newValues) {
		if (newValues == null) newValues = Collections.emptyList();
		// values is null until the first getValue, so the first call here always writes.
		if (newValues.equals(values)) {
			return;
		}

		// A copy keeps later changes to the caller's list out of the cached list.
		values = new ArrayList<>(newValues);
		lastRaw = StringLists.join(newValues, delimiter);
		write(lastRaw);
	}
}
