/*
 * Caches, per style name, the tree of StyleContext objects used to lay out text. A root is built
 * lazily from the base style, then one child per pair of parent and kind, or parent and book
 * TextStyle, so the same nesting always returns the same object. Paragraph styles hang off the
 * root; inline and book styles hang off whatever parent the caller passes. Every cache is guarded
 * by the class lock, which all managers share, and clear() drops them for every name at once. The
 * fixed NgStyle per element kind is built once, into a static table, on first use.
 */
package reader.core.text.view.style;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.config.ProviderConfigStore;
import app.core.textcache.style.StyleContext;
import app.core.textcache.style.StyleFlags;
import app.core.textcache.style.StyleSet;
import app.reader.style.FontFamily;
import app.reader.style.StyleBool;
import app.storage.FontCache;
import app.textcache.Alignment;
import app.textcache.Length;
import app.textcache.TextStyle;
import app.view.style.CustomStyleResolver;
import app.view.style.NgStyle;
import app.view.style.NgStyleResolver;
import app.view.style.RootStyleResolver;

import static app.reader.textcache.model.ElementSequence.*;

/**
 * The style chains of one named style: RootStyleResolver over the base style, an NgStyleResolver
 * for each paragraph kind and inline mark, a CustomStyleResolver for each style a book gives.
 * Chains are kept until clear(), which the widget calls when a setting changes.
 */
public final class StyleManager {
    /**
     * One manager per style name; get() replaces it when its options belong to a config store that
     * is no longer current.
     */
    private static final Map<String, StyleManager> managers = new HashMap<>();
    /** Links take the link colour of the layout target. */
    private static final StyleFlags LINK = new StyleFlags(1);
    /**
     * The NgStyle template for each element kind, filled all at once by the first style() call and
     * never cleared.
     */
    private static final Map<Byte, NgStyle> styles = new HashMap<>();

    public final BaseStyle baseStyle;
    /**
     * Built by the first paragraphStyle() after construction or clear(); null means it must be
     * rebuilt.
     */
    private RootStyleResolver root;
    /**
     * Child contexts keyed first by parent, then by kind (a boxed Byte) or by TextStyle. A
     * repeated key returns the child already made, so one chain is shared by every paragraph that
     * uses it.
     */
    private final Map<StyleContext, Map<Object, StyleContext>> children = new HashMap<>();

    private StyleManager(Context context, String name) {
        baseStyle = new BaseStyle(context, name);
    }

    /** The manager of that name, made again when the config store was (as a new process does). */
    public static synchronized StyleManager get(Context context, String name) {
        final StyleManager manager = managers.get(name);
        // The option's owner is compared by identity with the current store instance. When the
        // store was made again, the cached BaseStyle reads the old store's options, so a fresh
        // manager replaces it.
        if (manager != null && manager.baseStyle.fontSize.owner == ProviderConfigStore.getInstance(context)) {
            return manager;
        }
        managers.put(name, new StyleManager(context, name));
        return managers.get(name);
    }

    public static synchronized void clear() {
        for (StyleManager manager : managers.values()) {
            // Dropping root and children makes the next lookup rebuild every chain from the
            // current settings; the static template table stays.
            manager.root = null;
            manager.children.clear();
        }
    }

    /** The style of a paragraph of the given kind. */
    public StyleContext paragraphStyle(byte kind) {
        synchronized (StyleManager.class) {
            if (root == null) {
                root = new RootStyleResolver(baseStyle);
            }
            // A paragraph is looked up like an inline mark whose parent is the root, so both share
            // the children cache.
            return inlineStyle(root, kind);
        }
    }

    /** The style of a mark of the given kind opened inside parent. */
    public StyleContext inlineStyle(StyleContext parent, byte kind) {
        synchronized (StyleManager.class) {
            // Both levels use computeIfAbsent; the inner key is the boxed kind. Every kind
            // numbered at or above FOOTNOTE gets the LINK flags, every other kind none.
            return children.computeIfAbsent(parent, key -> new HashMap<>()).computeIfAbsent(kind,
                    key -> new NgStyleResolver(parent, style(kind), kind >= FOOTNOTE ? LINK : null));
        }
    }

    /** The style a book's TextStyle row sets inside parent. */
    public StyleContext bookStyle(StyleContext parent, TextStyle style) {
        synchronized (StyleManager.class) {
            // Keyed by the TextStyle object itself, in the same per-parent map that holds the
            // inline kinds.
            return children.computeIfAbsent(parent, key -> new HashMap<>()).computeIfAbsent(style,
                    key -> new CustomStyleResolver(parent, new StyleSet(style)));
        }
    }

    /** The first of the families that is one of FontCache's faces or Monospace. */
    public static Typeface typeface(List<FontFamily> families) {
        final FontCache fonts = FontCache.getInstance();
        // Families are tried in list order and unknown names are skipped, so the first known one
        // wins: a list whose first name is unknown and whose second is Monospace yields
        // Typeface.MONOSPACE.
        for (FontFamily family : families) {
            switch (family.name) {
                case "PT Sans": return fonts.getPtSans();
                case "Merriweather": return fonts.getMerriweather();
                case "Roboto Slab": return fonts.getRobotoSlab();
                case "Alice": return fonts.getAlice();
                case "Noto Serif": return fonts.getNotoSerif();
                case "Comfortaa": return fonts.getComfortaa();
                case "Roboto": return fonts.getRoboto();
                case "Roboto Condensed": return fonts.getRobotoCondensed();
                case "Noto Sans Devanagari": return fonts.getNotoSansDevanagari();
                case "Noto Sans Bengali": return fonts.getNotoSansBengali();
                case "Monospace": return Typeface.MONOSPACE;
                // An unknown name falls through to the next family.
                default:
            }
        }
        // Reached with an empty list or when no name matched.
        return Typeface.DEFAULT;
    }

    private static NgStyle style(byte kind) {
        // The table's own lock makes the one-time fill and the lookup atomic.
        synchronized (styles) {
            if (styles.isEmpty()) {
                // Regular paragraphs indent their first line by 1.5 em. define() sets that indent
                // to zero only when it is given an alignment, and it is given none here.
                define(REGULAR, null, null, null, null, StyleBool.UNDEFINED, StyleBool.UNDEFINED).firstLineIndent = em(150);
                define(TITLE, pct(140), em(100), em(50), Alignment.CENTER, StyleBool.TRUE, StyleBool.UNDEFINED);
                define(SUBTITLE, pct(120), em(50), em(50), Alignment.CENTER, StyleBool.TRUE, StyleBool.UNDEFINED);
                // Epigraphs are italic and indented 30 percent from the left.
                define(EPIGRAPH, null, null, null, null, StyleBool.UNDEFINED, StyleBool.TRUE).leftIndent = new Length((short) 30, Length.LengthUnit.PERCENT);
                define(VERSE, null, null, null, Alignment.LEFT, StyleBool.UNDEFINED, StyleBool.UNDEFINED).leftIndent = em(200);
                final NgStyle cite = define(CITE, null, null, null, null, StyleBool.UNDEFINED, StyleBool.TRUE);
                // Citations get 1 em on both sides; the chained assignment gives both sides the
                // same Length instance.
                cite.leftIndent = cite.rightIndent = em(100);
                define(AUTHOR, null, null, null, Alignment.RIGHT, StyleBool.TRUE, StyleBool.UNDEFINED);
                define(DATE, null, null, null, Alignment.RIGHT, StyleBool.UNDEFINED, StyleBool.TRUE);
                // Code asks for the Monospace family, which typeface() maps to the system
                // monospace face.
                define(CODE, null, null, null, Alignment.LEFT, StyleBool.UNDEFINED, StyleBool.UNDEFINED).fontFamily = () -> "Monospace";
                define(EMPHASIS, null, null, null, null, StyleBool.UNDEFINED, StyleBool.TRUE);
                define(STRONG, null, null, null, null, StyleBool.TRUE, StyleBool.UNDEFINED);
                define(STRIKETHROUGH, null, null, null, null, StyleBool.UNDEFINED, StyleBool.UNDEFINED).struckThrough = StyleBool.TRUE;
                // Subscript and superscript are 70 percent size, shifted by -0.2 em and 0.5 em;
                // footnote marks are styled like superscript.
                define(SUB, pct(70), null, null, null, StyleBool.UNDEFINED, StyleBool.UNDEFINED).shift = em(-20);
                define(SUP, pct(70), null, null, null, StyleBool.UNDEFINED, StyleBool.UNDEFINED).shift = em(50);
                define(FOOTNOTE, pct(70), null, null, null, StyleBool.UNDEFINED, StyleBool.UNDEFINED).shift = em(50);
                define(INTERNAL_LINK, null, null, null, null, StyleBool.UNDEFINED, StyleBool.UNDEFINED).underlined = StyleBool.TRUE;
                define(EXTERNAL_LINK, null, null, null, null, StyleBool.UNDEFINED, StyleBool.UNDEFINED).underlined = StyleBool.TRUE;
            }
            final NgStyle style = styles.get(kind);
            // A kind with no template falls back to the REGULAR one.
            return style != null ? style : styles.get(REGULAR);
        }
    }

    private static NgStyle define(byte kind, Length fontSize, Length before, Length after, Alignment alignment, StyleBool bold, StyleBool italic) {
        // The style is named by the kind's decimal number.
        final NgStyle style = new NgStyle(String.valueOf(kind));
        style.fontSize = fontSize;
        style.spaceBefore = before;
        style.spaceAfter = after;
        // An explicit alignment also sets the first-line indent to zero, so centred, right-aligned
        // and left-aligned kinds get no indent. A null alignment leaves both unset, so the parent
        // supplies them.
        if (alignment != null) {
            style.alignment = alignment;
            style.firstLineIndent = em(0);
        }
        style.bold = bold;
        style.italic = italic;
        styles.put(kind, style);
        return style;
    }

    /**
     * Hundredths of an em: em(150) is 1.5 em and em(-20) is -0.2 em; every value passed fits in a
     * short.
     */
    private static Length em(int hundredths) {
        return new Length((short) hundredths, Length.LengthUnit.EM_100);
    }

    private static Length pct(int percent) {
        return new Length((short) percent, Length.LengthUnit.PERCENT);
    }
}
