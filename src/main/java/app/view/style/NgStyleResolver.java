/*
 * Resolves style properties from an NgStyle source layered over a parent context, plugging into
 * the caching getters of CachedStyleResolver. Each size hook hands the source the parent's value,
 * and every size except the font size also gets the defaultBase. The source's result is returned
 * for each size except max width and offset, which keep the parent's value. Boolean-like
 * properties take TRUE or FALSE from the source and otherwise inherit, alignment inherits when
 * UNDEFINED, and line count inherits unless depth is positive.
 */
package app.view.style;

import app.reader.style.FontFamily;
import app.util.NumberChecks;
import app.core.region.layout.LayoutTarget;
import app.textcache.Alignment;
import app.core.textcache.style.StyleContext;
import app.core.textcache.style.StyleFlags;
import app.core.textcache.style.StyleParams;

import java.util.ArrayList;
import java.util.List;

public class NgStyleResolver extends CachedStyleResolver
{
	public final NgStyle ngStyleSource;

	/**
	 * Null flags make this context share its parent's flags object, which in turn makes
	 * computeStartPosition always defer to the parent.
	 */
	public NgStyleResolver(StyleContext parent, NgStyle source, StyleFlags flags)
	{
		super(parent, flags);
		this.ngStyleSource = source;
	}

	/**
	 * An empty font family adds nothing, and the result may be the parent's own list. Only the
	 * first parent entry is compared, so family x over [x, y] returns the parent list, and over [y]
	 * gives [x, y].
	 */
	@Override public List<FontFamily> collectFontFamilies()
	{
		var parentFamilies = parent.getFontFamilies();

		var fontFamily = ngStyleSource.fontFamily.use();
		if("".equals(fontFamily))
			return parentFamilies;

		FontFamily family = FontFamily.of(fontFamily);
		if(parentFamilies.size() > 0 && family.equals(parentFamilies.get(0)))
			return parentFamilies;

		List<FontFamily> list = new ArrayList<>(1 + parentFamilies.size());

		list.add(family);
		list.addAll(parentFamilies);

		return list;
	}
	/**
	 * Built from the parent's font size only. defaultBase does not exist at this level.
	 */
	@Override public int computeFontSize(StyleParams params)
	{
		return ngStyleSource.resolveFontSize(params, parent.getFontSize(params));
	}
	@Override public int computeSpaceBefore(StyleParams params, int defaultBase)
	{
		return ngStyleSource.resolveSpaceBefore(params, parent.getSpaceBefore(params), defaultBase);
	}
	@Override public int computeMaxWidth(StyleParams params, int defaultBase)
	{
		// The source is consulted, but the parent's value is kept
		var parentInset = parent.getMaxWidth(params);
		ngStyleSource.applyMaxWidth(params, parentInset, defaultBase);
		return parentInset;
	}
	@Override public int computeLineCount()
	{
		// The source's depth stands in as the line count; a depth of zero or below inherits the
		// parent's count.
		var lineCount = ngStyleSource.depth;
		return lineCount > 0 ? lineCount : parent.getLineCount();
	}
	@Override public int computeSpaceAfter(StyleParams params, int defaultBase)
	{
		return ngStyleSource.resolveSpaceAfter(params, parent.getSpaceAfter(params), defaultBase);
	}
	@Override public int computeOffset(StyleParams params, int defaultBase)
	{
		// The source is consulted, but the parent's value is kept
		var parentOffset = parent.getOffset(params);
		ngStyleSource.applyOffset(params, parentOffset, defaultBase);
		return parentOffset;
	}
	@Override public int computeRightInset(StyleParams params, int defaultBase)
	{
		// The source receives the parent's right inset and the font size passed as defaultBase,
		// and its result is returned in place of the inherited value.
		return ngStyleSource.resolveRightInset(params, parent.getRightInset(params), defaultBase);
	}
	@Override public int computeLeftInset(StyleParams params, int defaultBase)
	{
		return ngStyleSource.resolveLeftInset(params, parent.getLeftInset(params), defaultBase);
	}
	@Override public int computeBaselineShift(StyleParams params, int defaultBase)
	{
		return ngStyleSource.resolveBaselineShift(params, parent.getBaselineShift(params), defaultBase);
	}

	/**
	 * TRUE or FALSE in the source overrides, and any other state inherits; italic, struck through,
	 * underlined and absolute follow the same rule.
	 */
	@Override public boolean resolveBold()
	{
		return switch(ngStyleSource.bold)
		{
			case TRUE -> true;
			case FALSE -> false;
			default -> parent.isBold();
		};
	}
	/**
	 * Nothing in the source affects inline, so it always matches the parent.
	 */
	@Override public boolean resolveInline()
	{
		return parent.isInline();
	}
	@Override public boolean resolveItalic()
	{
		return switch(ngStyleSource.italic)
		{
			case TRUE -> true;
			case FALSE -> false;
			default -> parent.isItalic();
		};
	}
	@Override public boolean resolveStruckThrough()
	{
		return switch(ngStyleSource.struckThrough)
		{
			case TRUE -> true;
			case FALSE -> false;
			default -> parent.isStruckThrough();
		};
	}
	@Override public boolean resolveUnderlined()
	{
		return switch(ngStyleSource.underlined)
		{
			case TRUE -> true;
			case FALSE -> false;
			default -> parent.isUnderlined();
		};
	}

	@Override public String toString()
	{
		return "NGStyle[" + ngStyleSource.name + "]";
	}

	@Override public boolean resolveAbsolute()
	{
		return switch(ngStyleSource.absolute)
		{
			case TRUE -> true;
			case FALSE -> false;
			default -> parent.isAbsolute();
		};
	}
	@Override public long computeStartPosition(LayoutTarget target, boolean end)
	{
		// Compares flags by reference: only a context given its own flags object with a nonzero
		// mode resolves from the target, and an unset result still falls back to the parent's
		// value.
		if((flags != parent.flags) && (flags.mode != 0))
		{
			var s = StyleContext.resolveStart(target, end);
			return !NumberChecks.isSet(s) ? parent.getTextColor(target, end) : s;
		}

		return parent.getTextColor(target, end);
	}
	@Override public Alignment resolveAlignment()
	{
		var a = ngStyleSource.alignment;
		// UNDEFINED is the only value that defers to the parent.
		if(a != Alignment.UNDEFINED)
			return a;

		return parent.getAlignment();
	}
	@Override public int computeFirstLineIndent(StyleParams params, int defaultBase)
	{
		return ngStyleSource.resolveFirstLineIndent(params, parent.getFirstLineIndent(params), defaultBase);
	}
}
