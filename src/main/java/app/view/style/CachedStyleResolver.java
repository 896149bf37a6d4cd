/*
 * Caches the style properties that a chain of contexts resolves, so each getter returns a stored
 * value and only runs the subclass's abstract hooks when its inputs change. The flag-like
 * properties (inline, font families, bold, italic, underline, strike, line count, alignment,
 * absolute) are refreshed together while dirty is true. The sizes are refreshed together whenever
 * a getter receives StyleParams not equal to lastParams, and the two getTextColor values are
 * refreshed when a different LayoutTarget object arrives. The getters are final, so subclasses
 * supply only the compute and resolve hooks, which may call the parent's getters and fill its
 * caches in turn.
 */
package app.view.style;

import app.reader.style.FontFamily;
import app.core.region.layout.LayoutTarget;
import app.textcache.Alignment;
import app.core.textcache.style.StyleContext;
import app.core.textcache.style.StyleFlags;
import app.core.textcache.style.StyleParams;

import java.util.List;

public abstract class CachedStyleResolver extends StyleContext
{
	/**
	 * Shared by the whole chain: a context built directly on a RootStyleResolver uses it, and any
	 * deeper one copies its parent's root.
	 */
	public final RootStyleResolver root;

	/**
	 * Starts true so the first call to any flag-like getter runs refreshCache, which clears it.
	 */
	public boolean dirty = true;

	/**
	 * Compared by reference in getTextColor, so an equal but distinct target still triggers
	 * recomputation.
	 */
	public LayoutTarget lastTarget;
	/**
	 * The values getTextColor returns for end false and end true, valid only for lastTarget.
	 */
	public long cachedStart, cachedEnd;

	/**
	 * Compared with equals rather than by reference, so a new but equal StyleParams reuses the
	 * cached sizes below.
	 */
	public StyleParams lastParams;
	public int cachedFontSize, cachedLeftInset, cachedRightInset, cachedBaselineShift,
				  cachedSpaceBefore, cachedSpaceAfter, cachedMaxWidth, cachedOffset, cachedFirstLineIndent;

	/**
	 * The parent must be a RootStyleResolver or another CachedStyleResolver, since any other type
	 * fails the cast that finds root; null flags mean the parent's flags object is shared.
	 */
	public CachedStyleResolver(StyleContext parent, StyleFlags flags)
	{
		super(parent, flags != null ? flags : parent.flags);
		root = (parent instanceof RootStyleResolver) ? (RootStyleResolver)parent : ((CachedStyleResolver)parent).root;
	}

	public boolean inline;
	public List<FontFamily> fontFamilies;
	public boolean italic;
	public boolean bold, underlined;
	public boolean struckThrough;
	public int cachedLineCount;
	public Alignment cachedAlignment;
	public boolean cachedAbsolute;

	/* Cached properties */

	public abstract List<FontFamily> collectFontFamilies();

	public abstract int computeFontSize(StyleParams params);
	public abstract int computeSpaceBefore(StyleParams params, int defaultBase);
	public abstract int computeMaxWidth(StyleParams params, int defaultBase);
	public abstract int computeLineCount();
	public abstract int computeSpaceAfter(StyleParams params, int defaultBase);
	public abstract int computeOffset(StyleParams params, int defaultBase);
	public abstract int computeRightInset(StyleParams params, int defaultBase);
	public abstract int computeLeftInset(StyleParams params, int defaultBase);
	public abstract int computeBaselineShift(StyleParams params, int defaultBase);

	public final void refreshCache()
	{
		inline = resolveInline();
		fontFamilies = collectFontFamilies();
		italic = resolveItalic();
		bold = resolveBold();
		underlined = resolveUnderlined();
		struckThrough = resolveStruckThrough();
		cachedLineCount = computeLineCount();
		cachedAlignment = resolveAlignment();
		cachedAbsolute = resolveAbsolute();

		// Cleared only after every field is set, so a hook that throws leaves dirty true and the
		// next getter retries the whole refresh.
		dirty = false;
	}

	public final void updateTarget(LayoutTarget target)
	{
		lastTarget = target;
		cachedStart = computeStartPosition(target, false);

		// With mode 0 the end value is the start value, which saves a second hook call; any other
		// mode computes both.
		if(this.flags.mode == 0)
			cachedEnd = cachedStart;
		else
			cachedEnd = computeStartPosition(target, true);
	}

	public final void updateParams(StyleParams params)
	{
		lastParams = params;
		// The font size goes first because every other size takes it as defaultBase.
		cachedFontSize = computeFontSize(params);

		cachedLeftInset = computeLeftInset(params, cachedFontSize);
		cachedRightInset = computeRightInset(params, cachedFontSize);

		cachedBaselineShift = computeBaselineShift(params, cachedFontSize);
		cachedSpaceBefore = computeSpaceBefore(params, cachedFontSize);
		cachedSpaceAfter = computeSpaceAfter(params, cachedFontSize);
		cachedMaxWidth = computeMaxWidth(params, cachedFontSize);

		cachedOffset = computeOffset(params, cachedFontSize);
		cachedFirstLineIndent = computeFirstLineIndent(params, cachedFontSize);
	}

	public abstract boolean resolveBold();
	public abstract boolean resolveInline();
	public abstract boolean resolveItalic();
	public abstract boolean resolveStruckThrough();
	public abstract boolean resolveUnderlined();

	/**
	 * Same lazy pattern as the other flag-like getters: refresh everything once if dirty, then
	 * read the field.
	 */
	@Override public final boolean isAbsolute()
	{
		if(dirty) refreshCache();
		return cachedAbsolute;
	}
	@Override public final long getTextColor(LayoutTarget target, boolean end)
	{
		// A different target object replaces both cached values at once, so alternating between
		// two targets recomputes on every call.
		if(lastTarget != target) updateTarget(target);
		return end ? cachedEnd : cachedStart;
	}
	@Override public final Alignment getAlignment()
	{
		if(dirty) refreshCache();
		return cachedAlignment;
	}
	@Override public final int getFirstLineIndent(StyleParams params)
	{
		// On the first call lastParams is null, so any non-null params triggers updateParams; one
		// changed params refreshes all nine sizes, not only this one.
		if(!params.equals(lastParams)) updateParams(params);
		return cachedFirstLineIndent;
	}
	@Override public final List<FontFamily> getFontFamilies()
	{
		if(dirty) refreshCache();
		return fontFamilies;
	}
	@Override public final int getFontSize(StyleParams params)
	{
		if(!params.equals(lastParams)) updateParams(params);
		return cachedFontSize;
	}
	@Override public final int getSpaceBefore(StyleParams params)
	{
		if(!params.equals(lastParams)) updateParams(params);
		return cachedSpaceBefore;
	}
	@Override public final int getMaxWidth(StyleParams params)
	{
		if(!params.equals(lastParams)) updateParams(params);
		return cachedMaxWidth;
	}
	@Override public final int getLineCount()
	{
		if(dirty) refreshCache();
		return cachedLineCount;
	}
	@Override public final int getSpaceAfter(StyleParams params)
	{
		if(!params.equals(lastParams)) updateParams(params);
		return cachedSpaceAfter;
	}
	@Override public final int getOffset(StyleParams params)
	{
		if(!params.equals(lastParams)) updateParams(params);
		return cachedOffset;
	}
	@Override public final int getRightInset(StyleParams params)
	{
		if(!params.equals(lastParams)) updateParams(params);
		return cachedRightInset;
	}
	@Override public final int getLeftInset(StyleParams params)
	{
		if(!params.equals(lastParams)) updateParams(params);
		return cachedLeftInset;
	}
	@Override public final int getBaselineShift(StyleParams params)
	{
		if(!params.equals(lastParams)) updateParams(params);
		return cachedBaselineShift;
	}
	@Override public final boolean isBold()
	{
		if(dirty) refreshCache();
		return bold;
	}
	@Override public final boolean isInline()
	{
		if(dirty) refreshCache();
		return inline;
	}
	@Override public final boolean isItalic()
	{
		if(dirty) refreshCache();
		return italic;
	}
	@Override public final boolean isStruckThrough()
	{
		if(dirty) refreshCache();
		return struckThrough;
	}
	@Override public final boolean isUnderlined()
	{
		if(dirty) refreshCache();
		return underlined;
	}

	public abstract boolean resolveAbsolute();
	public abstract long computeStartPosition(LayoutTarget target, boolean end);
	public abstract Alignment resolveAlignment();
	public abstract int computeFirstLineIndent(StyleParams params, int defaultBase);
}
