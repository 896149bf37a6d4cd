/*
 * Value object for a style's colour mode; equals and hashCode compare only mode, so equal modes
 * are interchangeable, for example as map keys.
 */
package app.core.textcache.style;

/** How a style takes its colour: mode 0 from its parent, any other from the layout target. */
public final class StyleFlags {
    public final int mode;

    public StyleFlags(int mode) {
        this.mode = mode;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StyleFlags && ((StyleFlags) o).mode == mode;
    }

    @Override
    public int hashCode() {
        return mode;
    }
}
