package app.view.style;

import app.reader.style.FontFamily;
import app.util.NumberChecks;
import app.reader.style.StyleBool;
import app.core.region.layout.LayoutTarget;
import app.textcache.Alignment;
import app.textcache.Length;
import app.textcache.TextStyle;
import app.core.textcache.style.StyleContext;
import app.core.textcache.style.StyleParams;
import app.core.textcache.style.StyleSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves style from a StyleSet's TextStyle. Values set relative to a parent are built on the
 * value from getParentStyle(), while unset or gated-off properties take the immediate parent's
 * value.
 */
public final class CustomStyleResolver extends CachedStyleResolver
{
	public final TextStyle styleData;
	public final StyleSet styleSource;

	public StyleContext cachedParent;


	/**
	 * Always takes the parent's flags.
	 */
	public CustomStyleResolver(StyleContext parent, StyleSet styleSource)
	{
		super(parent, parent.flags);
		this.styleSource = styleSource;
		this.styleData = styleSource.textStyle;
	}

	/**
	 * The result may be the parent's own list instance rather than a new one.
	 */
	@Override public List<FontFamily> collectFontFamilies()
	{
		var parentFamilies = parent.getFontFamilies();

		// A top-level style only applies when the root enables it
		if(styleData.topLevel && !root.fontFamilySet.isSet())
			return parentFamilies;

		if(!styleData.hasFlag(10))
			return parentFamilies;

		List<FontFamily> families = styleData.getFontFamilies();
		int count = families.size();
		if(count == 0)
			return parentFamilies;

		// Already prefixed with the same families
		int parentCount = parentFamilies.size();
		// Reusing the parent's list keeps the same families from piling up along the chain. For
		// example, families [a, b] over parent [a, b, c] return the parent list, while over [c]
		// they give [a, b, c].
		if(parentCount >= count && families.equals(parentFamilies.subList(0, count)))
			return parentFamilies;

		List<FontFamily> list = new ArrayList<>(parentCount + count);

		list.addAll(families);
		list.addAll(parentFamilies);

		return list;
	}
	@Override public int computeFontSize(StyleParams params)
	{
		if(styleData.topLevel && !root.fontSizeSet.isSet())
			return parent.getFontSize(params);

		var parentSize = getParentStyle().getFontSize(params);
		if(styleData.hasFlag(11))
		{
			// Relative size: keep, enlarge or shrink by a factor of 1.2
			if(styleData.getMaskState((byte)32) == StyleBool.TRUE)
				return parentSize;
			// Mask 32 is checked first, so it wins when several are set. With a parent size of
			// 100 this gives 120, or 83 when shrinking, since integer division truncates. Sizes
			// above about 17.8 million overflow int in the multiplication.
			if(styleData.getMaskState((byte)-128) == StyleBool.TRUE)
				return parentSize * 120 / 100;
			if(styleData.getMaskState((byte)64) == StyleBool.TRUE)
				return parentSize * 100 / 120;
		}

		// Property 7 is resolved against the parent style's size, but without it the immediate
		// parent's size is returned.
		if(styleData.hasFlag(7))
			return styleSource.resolve(7, params, parentSize, root);

		return parent.getFontSize(params);
	}
	/**
	 * Adds its own amount to the parent style's value, so 4 from the parent style plus a resolved
	 * 2 gives 6. The other additive methods below work the same way.
	 */
	@Override public int computeSpaceBefore(StyleParams params, int defaultBase)
	{
		if(styleData.topLevel && !root.spacingSet.isSet())
			return parent.getSpaceBefore(params);

		if(!styleData.hasFlag(2))
			return parent.getSpaceBefore(params);

		return getParentStyle().getSpaceBefore(params) + styleSource.resolve(2, params, defaultBase, root);
	}
	@Override public int computeMaxWidth(StyleParams params, int defaultBase)
	{
		if(styleData.topLevel && !root.spacingSet.isSet())
			return parent.getMaxWidth(params);

		if(!styleData.hasFlag(0))
			return parent.getMaxWidth(params);

		return getParentStyle().getMaxWidth(params) + styleSource.resolve(0, params, defaultBase, root);
	}
	@Override public int computeLineCount()
	{
		return parent.getLineCount();
	}
	@Override public int computeSpaceAfter(StyleParams params, int defaultBase)
	{
		if(styleData.topLevel && !root.spacingSet.isSet())
			return parent.getSpaceAfter(params);

		if(!styleData.hasFlag(3))
			return parent.getSpaceAfter(params);

		return getParentStyle().getSpaceAfter(params) + styleSource.resolve(3, params, defaultBase, root);
	}
	@Override public int computeOffset(StyleParams params, int defaultBase)
	{
		if(styleData.topLevel && !root.spacingSet.isSet())
			return parent.getOffset(params);

		if(!styleData.hasFlag(1))
			return parent.getOffset(params);

		return getParentStyle().getOffset(params) + styleSource.resolve(1, params, defaultBase, root);
	}
	/**
	 * Unlike the additive methods, property 6 replaces the parent's value. computeLeftInset and
	 * computeFirstLineIndent also replace rather than add.
	 */
	@Override public int computeRightInset(StyleParams params, int defaultBase)
	{
		if(styleData.topLevel && !root.spacingSet.isSet())
			return parent.getRightInset(params);

		if(!styleData.hasFlag(6))
			return parent.getRightInset(params);

		return styleSource.resolve(6, params, defaultBase, root);
	}
	@Override public int computeLeftInset(StyleParams params, int defaultBase)
	{
		if(styleData.topLevel && !root.spacingSet.isSet())
			return parent.getLeftInset(params);

		if(!styleData.hasFlag(5))
			return parent.getLeftInset(params);

		return styleSource.resolve(5, params, defaultBase, root);
	}
	/**
	 * Property 8 takes precedence over 12, and neither is gated by topLevel. Shift mode 0 and 1
	 * give lengths of -50 and 50 in EM_100; any other mode inherits.
	 */
	@Override public int computeBaselineShift(StyleParams params, int defaultBase)
	{
		if(styleData.hasFlag(8))
			return styleSource.resolve(8, params, defaultBase, root);

		if(styleData.hasFlag(12))
		{
			byte shift = styleData.getVerticalAlign();
			if(shift == 0)
				return StyleSet.resolveLength(new Length((short)-50, Length.LengthUnit.EM_100), params, defaultBase, 8, root);
			if(shift == 1)
				return StyleSet.resolveLength(new Length((short)50, Length.LengthUnit.EM_100), params, defaultBase, 8, root);

			return parent.getBaselineShift(params);
		}

		return parent.getBaselineShift(params);
	}

	/**
	 * TRUE or FALSE overrides, and any other state inherits from the parent. Italic, struck
	 * through and underlined follow the same rule.
	 */
	@Override public boolean resolveBold()
	{
		return switch(styleData.getMaskState((byte)1))
		{
			case TRUE -> true;
			case FALSE -> false;
			default -> parent.isBold();
		};
	}
	/**
	 * Direction 17 forces inline, but no direction can turn it off once the parent is inline.
	 */
	@Override public boolean resolveInline()
	{
		if(styleData.getDirection() == (byte)17)
			return true;

		return parent.isInline();
	}
	@Override public boolean resolveItalic()
	{
		return switch(styleData.getMaskState((byte)2))
		{
			case TRUE -> true;
			case FALSE -> false;
			default -> parent.isItalic();
		};
	}
	@Override public boolean resolveStruckThrough()
	{
		return switch(styleData.getMaskState((byte)8))
		{
			case TRUE -> true;
			case FALSE -> false;
			default -> parent.isStruckThrough();
		};
	}
	@Override public boolean resolveUnderlined()
	{
		return switch(styleData.getMaskState((byte)4))
		{
			case TRUE -> true;
			case FALSE -> false;
			default -> parent.isUnderlined();
		};
	}

	/**
	 * Depth 0 goes straight to the grandparent. Otherwise the walk climbs from the parent past
	 * CustomStyleResolvers of the same depth and at most one other context. It stops at a
	 * CustomStyleResolver of a different depth, at the second other context, or at a context that
	 * is its own parent.
	 */
	public final StyleContext findParentStyle()
	{
		if(styleData.depth == (byte)0)
			return this.parent.parent;

		var identicalDepth = 0;

		var ctx = this.parent;
		StyleContext cParent;

		while((cParent = ctx.parent) != ctx)
		{
			if(ctx instanceof CustomStyleResolver csr)
			{
				if(csr.styleData.depth != styleData.depth)
					break;
			}
			else if(++identicalDepth > 1)
				break;

			ctx = cParent;
		}

		return ctx;
	}
	/**
	 * Looked up once and kept, so later changes to the chain are not seen.
	 */
	public final StyleContext getParentStyle()
	{
		if(cachedParent == null)
			cachedParent = findParentStyle();

		return cachedParent;
	}

	@Override public boolean resolveAbsolute()
	{
		return parent.isAbsolute();
	}
	@Override public long computeStartPosition(LayoutTarget target, boolean end)
	{
		// Stored value: a set position, -2 to take the parent style's, -3 to resolve from the target
		if(styleData.hasFlag(14))
		{
			// Only the use and invert kinds read the stored value, and invert passes a set value
			// through NumberChecks.invertRgb. A stored value matching none of the three forms does
			// not return here and reaches the flags check below.
			switch(target.kind.use())
			{
				case use -> {
					var s = styleData.getColor();
					if(NumberChecks.isSet(s)) return s;
					if(s == -2L) return getParentStyle().getTextColor(target, end);
					if(s == -3L)
					{
						s = StyleContext.resolveStart(target, end);
						// When the target yields no set start, target.fallback is used rather than
						// the parent's position.
						return !NumberChecks.isSet(s) ? target.fallback.use() : s;
					}
				}
				case invert -> {
					var s = styleData.getColor();
					if(NumberChecks.isSet(s)) return NumberChecks.invertRgb(s);
					if(s == -2L) return getParentStyle().getTextColor(target, end);
					if(s == -3L)
					{
						s = StyleContext.resolveStart(target, end);
						return !NumberChecks.isSet(s) ? target.fallback.use() : s;
					}
				}
			}
		}

		// Flags that differ from the parent's and have a nonzero mode resolve from the target
		// first, falling back to the parent's position.
		if((flags != parent.flags) && (flags.mode != 0))
		{
			var s = StyleContext.resolveStart(target, end);
			return !NumberChecks.isSet(s) ? parent.getTextColor(target, end) : s;
		}

		return parent.getTextColor(target, end);
	}
	@Override public Alignment resolveAlignment()
	{
		if(styleData.topLevel && !root.alignmentSet.isSet())
			return parent.getAlignment();

		if(styleData.hasFlag(9))
			return styleData.getAlignment();

		return parent.getAlignment();
	}
	@Override public int computeFirstLineIndent(StyleParams params, int defaultBase)
	{
		if(styleData.topLevel && !root.spacingSet.isSet())
			return parent.getFirstLineIndent(params);

		if(!styleData.hasFlag(4))
			return parent.getFirstLineIndent(params);

		return styleSource.resolve(4, params, defaultBase, root);
	}
}
