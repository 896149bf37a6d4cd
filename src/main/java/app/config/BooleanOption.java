package app.config;

/**
 * A boolean-typed cached option. Stores {@code "true"}/{@code "false"} in the underlying store and
 * exposes a {@code boolean} accessor.
 */
public final class BooleanOption extends OptionBase {
    public BooleanOption(ProviderConfigStore provider, String groupName, String name, @SuppressWarnings("SameParameterValue") boolean defaultValue) {
        super(provider, groupName, name, defaultValue ? "true" : "false");
    }

    public boolean getValue() {
        // Anything other than exactly "true", such as "TRUE" or "1", reads as false.
        return "true".equals(read());
    }

    public void setValue(boolean newValue) {
        write(newValue ? "true" : "false");
    }
}
