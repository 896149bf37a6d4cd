/*
 * Comic page view built on DjvuPageView. It supplies a ComicCore as the document core and leaves
 * the layout, scroll, zoom and overlay hooks empty. It builds a plain PageLoader, passing every
 * argument through unchanged.
 */
package ru.quavilio.comicviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

import pageview.PageLoader;
import pageview.DjvuPageView;

import docsource.DocumentSource;

import ru.quavilio.comic.ComicCore;
import ru.quavilio.common.DocumentCore;
import ru.quavilio.common.DocumentHandle;
import ru.quavilio.util.Size;

public class ComicView extends DjvuPageView
{
	public ComicView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * These hooks are final with empty bodies, so subclasses cannot add behavior to them.
	 */
	@Override
	public final void onLayoutChanged() {}
	
	@Override
	public final void onScrollFinished() {}
	
	@Override
	public final void drawOverlay(Canvas canvas) {}
	
	@Override
	public final void onZoomStarted() {}
	
	@Override
	public final void onZoomFinished() {}

    @Override
    public final DocumentCore createCore(Context context) {
        return new ComicCore(context);
    }

    // Scales the rectangle by half and shifts it horizontally by the given offset
    @Override
    public final RectF getPageRect(RectF r, int page, float columnWidth) {
        // Copying keeps the caller's rectangle unchanged. Example: left 100, top 40, right 300,
        // bottom 200 with columnWidth 50 gives left 100, top 20, right 200, bottom 100.
        r = new RectF(r);
        float left = r.left * 0.5f;
        float right = r.right * 0.5f;
        r.top *= 0.5f;
        r.bottom *= 0.5f;
        r.left = left + columnWidth;
        r.right = right + columnWidth;

        return r;
    }

    @Override
    public final PageLoader createPageLoader(DocumentCore doc, DocumentHandle handle, DocumentSource documentSource, Size size, int[] image, boolean bringNearToVisible, int nearPages, boolean isBookmark, boolean discardCache) {
        return new PageLoader(this, doc, handle, documentSource, size, image, bringNearToVisible, nearPages, isBookmark, discardCache);
    }
}
