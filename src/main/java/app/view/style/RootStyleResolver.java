package app.view.style;

import java.util.Collections;
import java.util.List;

import app.core.region.layout.LayoutTarget;
import app.core.textcache.style.StyleContext;
import app.core.textcache.style.StyleFlags;
import app.core.textcache.style.StyleParams;
import app.reader.style.FontFamily;
import app.textcache.Alignment;
import reader.core.text.view.style.BaseStyle;

/**
 * The root of every style chain: the reader's own settings (font family and size, alignment).
 * The four switches say whether a book's top-level styles may set font families, size, spacing and
 * alignment; they follow the base style's useBookStyles.
 */
public final class RootStyleResolver extends StyleContext {
    /** One of the switches: whether a book's top-level styles may set that group. */
    public interface Switch {
        boolean isSet();
    }

    public final BaseStyle base;
    public final Switch fontFamilySet, fontSizeSet, spacingSet, alignmentSet;

    public RootStyleResolver(BaseStyle base) {
        super(null, new StyleFlags(0));
        this.base = base;
        fontFamilySet = fontSizeSet = spacingSet = alignmentSet = base.useBookStyles::getValue;
    }

    @Override public boolean isAbsolute() { return false; }
    @Override public long getTextColor(LayoutTarget target, boolean end) { return target.fallback.use(); }
    @Override public Alignment getAlignment() { return Alignment.fromCode(base.alignment.getValue()); }
    @Override public int getFirstLineIndent(StyleParams params) { return 0; }
    @Override public List<FontFamily> getFontFamilies() { return Collections.singletonList(FontFamily.of(base.fontFamily.getValue())); }
    /** The font size option counts in scaled pixels (sp). */
    @Override public int getFontSize(StyleParams params) { return base.fontSize.getValue() * params.dpi / 160; }
    @Override public int getSpaceBefore(StyleParams params) { return 0; }
    @Override public int getMaxWidth(StyleParams params) { return 0; }
    @Override public int getLineCount() { return 1; }
    @Override public int getSpaceAfter(StyleParams params) { return 0; }
    @Override public int getOffset(StyleParams params) { return 0; }
    @Override public int getRightInset(StyleParams params) { return 0; }
    @Override public int getLeftInset(StyleParams params) { return 0; }
    @Override public int getBaselineShift(StyleParams params) { return 0; }
    @Override public boolean isBold() { return false; }
    @Override public boolean isInline() { return false; }
    @Override public boolean isItalic() { return false; }
    @Override public boolean isStruckThrough() { return false; }
    @Override public boolean isUnderlined() { return false; }
}
