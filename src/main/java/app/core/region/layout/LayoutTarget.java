/*
 * Holds how a book's colours are treated, plus the fallback text colour and the link colour used
 * when style colours are resolved.
 */
package app.core.region.layout;

/**
 * What the colours of a style chain are resolved for: whether a book's own colours are used as
 * they are or inverted (on a dark colour profile), the text colour and the link colour.
 */
public final class LayoutTarget {
    public enum Kind {
        use,
        invert
    }

    /** A value read when needed. */
    public interface Value<T> {
        T use();
    }

    public final Value<Kind> kind;
    public final Value<Long> fallback;
    public final long linkColor;

    public LayoutTarget(Kind kind, long textColor, long linkColor) {
        // The constructor's fixed values are wrapped as Value lambdas, so readers call use() even
        // though the result never changes.
        this.kind = () -> kind;
        this.fallback = () -> textColor;
        this.linkColor = linkColor;
    }
}
