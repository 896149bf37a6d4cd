package org.zenvovel.encoding;

public final class Encoding {
    public final String family;
    public final String name;
    public final String displayName;

    public Encoding(String family, String name, String displayName) {
        this.family = family;
        this.name = name;
        this.displayName = displayName;
    }
}
