/*
 * Wraps the element found at a point. typesOf builds the filter that TextPage.findElement uses,
 * accepting an element whose class is one of the given types or a subclass of one.
 */
package reader.core.text.view;

import java.util.Arrays;
import java.util.function.Predicate;

import reader.core.text.region.LayoutElement;

/** The element found at a point of the page. */
public final class TextHit {
    public final LayoutElement element;

    public TextHit(LayoutElement element) {
        this.element = element;
    }

    /** Accepts the elements of any of the given classes. */
    @SafeVarargs
    public static Predicate<LayoutElement> typesOf(Class<? extends LayoutElement>... types) {
        return element -> Arrays.stream(types).anyMatch(type -> type.isInstance(element));
    }
}
