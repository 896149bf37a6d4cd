/*
 * Shows a book's text page by page in an Android view, keeping one TextPage for the book body
 * (mainPage) and one for a model opened by id (secondaryPage), with currentPage pointing at
 * whichever is shown. applyBook reads the book index from TextStorage, retrying while loading,
 * then lays out and prepares the main page. Drawing goes through BitmapManager with a PageRenderer
 * that paints currentPage; once the current bitmap is drawn, the next and previous pages are
 * prepared on a single-thread executor, which also handles page turns. Page turns shift the
 * per-kind PageCache entries and save the current one under the book id. Selection autoscroll is
 * one pending ScrollTask on UiScheduler, guarded by lock, and bookmarks added here are capped at
 * three per model.
 */
package org.zenvovel.text.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Parcelable;
import android.util.AttributeSet;

import reader.core.animation.AnimationProvider;
import reader.core.animation.BitmapManager;
import app.book.Book;
import reader.core.book.Bookmark;
import reader.core.book.BookmarkInfo;
import reader.core.pages.PageNumber;
import reader.core.pages.PageNumbers;
import reader.core.paint.PageCache;
import reader.core.paint.PageViewState;
import reader.core.paint.PaintContext;
import app.region.Region;
import app.region.RegionPainter;
import reader.core.paint.settings.ColorProfile;
import reader.core.paint.settings.LayoutSettings;
import reader.core.paint.settings.LayoutTarget;
import app.textcache.FixedPosition;
import app.textcache.ModelLabel;
import app.textcache.Position;
import app.textcache.Range;
import app.textcache.TextStorage;
import reader.core.text.region.BookmarkLayoutElement;
import reader.core.text.region.ImageElement;
import reader.core.text.region.LayoutElement;
import reader.core.text.region.WordElement;
import reader.core.text.view.PageArea;
import reader.core.text.view.PageDescriptionBuilder;
import reader.core.text.view.ScrollDirection;
import reader.core.text.view.SelectedText;
import reader.core.text.view.TextHit;
import reader.core.text.view.TextPage;
import reader.core.text.view.TextPosition;
import reader.core.text.view.hyphenation.Hyphenator;
import reader.core.text.view.snippet.SnippetBuilder;
import reader.core.text.view.style.BaseStyle;
import reader.core.text.view.style.StyleManager;
import reader.core.text.widget.BookModel;
import reader.core.text.widget.BookmarkElement;
import reader.core.text.widget.BookmarkElements;
import reader.core.text.widget.PageElement;
import reader.core.text.widget.SelectionCounter;
import reader.core.text.widget.SelectionElement;
import reader.core.text.widget.footer.ClockFooter;
import reader.core.text.widget.footer.Footer;
import reader.core.text.widget.footer.ProgressFooter;
import reader.core.util.Display;
import reader.core.util.PageKind;
import reader.core.util.ParagraphUtils;
import reader.core.util.UiScheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zenvovel.format.BookException;
import org.zenvovel.text.BookLoadingInProgressException;
import org.zenvovel.widget.BaseWidget;

public abstract class TextWidget extends BaseWidget {
	/**
	 * Chooses which page getPageByType reads: the main page, the secondary page, or whichever page
	 * is current (active).
	 */
	public enum PageType {
		main,
		secondary,
		active
	}

	public static class LoadTimer {
		public LoadTimer(Position position) {
			System.currentTimeMillis();
		}
	}

	/**
	 * Neighbour preparation and page-turn handling both run here, one at a time and in the order
	 * they were submitted.
	 */
	public final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Filled only while the main page is current, by the renderer after a successful paint;
	 * switchPage shifts the entries when the page turns.
	 */
	public final Map<PageKind,PageCache> pageCaches = new HashMap<PageKind,PageCache>();

	public final TextStorage textStorage;
	
	public final TextPage mainPage = new TextPage(this);
	public final TextPage secondaryPage = new TextPage(this);
	/**
	 * Always mainPage or secondaryPage; volatile because executor tasks and renderers read it off
	 * the UI thread.
	 */
	public volatile TextPage currentPage = mainPage;
	
	public volatile BookModel book;
	public Footer footer;

	/**
	 * When true and the width is unchanged, a height change shifts topOffset and translateY
	 * instead of resetting them.
	 */
	public volatile boolean keepPosition = false; // only for onSizeChanged
	/**
	 * Subtracted from the view height in getMainAreaHeight, so it changes the size of every page
	 * bitmap.
	 */
	public volatile int topOffset = 0;
	/**
	 * onDraw shifts the whole canvas down by this many pixels before drawing.
	 */
	public volatile int translateY = 0;
	public volatile int scrollDelta = 0;
	
	/**
	 * Guards every read-then-replace of pendingScroll in startScrollAt and stopScrollTask.
	 */
	public final Object lock = new Object();
	/**
	 * Null means not read yet; a plain Object marks that the book has no table of contents, so
	 * openTableOfContents is not retried on every call until applyBook clears it.
	 */
	public volatile Object tocCache;  // PageNumbers or nothing
	/**
	 * At most one autoscroll task exists; it is tied to the page that was current when it was
	 * created.
	 */
	public volatile ScrollTask pendingScroll;
	/**
	 * Searched by findElements through each element's type.
	 */
	public final List<PageElement> elements = new ArrayList<PageElement>();
	
	public TextWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		textStorage = new TextStorage(context);
		setupFocus();
	}
	
	public final void setupFocus() {
		this.setFocusableInTouchMode(true);
		this.setClickable(true);
		this.setLongClickable(true);
	}
	
	/**
	 * Synchronized because page turns arrive from the executor. On the main page, turning next
	 * moves current to previous and next to current, then drops next so it must be rendered again;
	 * turning previous mirrors this. The new current cache is saved under the book id. The
	 * secondary page never touches pageCaches.
	 */
	public synchronized void switchPage(PageKind direction) {
		currentPage.applyKind(direction);
		BookModel bookModel = getCurrentBookModel();
		if (bookModel != null) {
			bookModel.setCurrentPage(getPageByType(PageType.main));
		}
		if (isMainPageCurrent()) {
			switch (direction) {
				case next:
					pageCaches.put(PageKind.previous, pageCaches.get(PageKind.current));
					pageCaches.put(PageKind.current, pageCaches.get(PageKind.next));
					pageCaches.remove(PageKind.next);
					break;
				case previous:
					pageCaches.put(PageKind.next, pageCaches.get(PageKind.current));
					pageCaches.put(PageKind.current, pageCaches.get(PageKind.previous));
					pageCaches.remove(PageKind.previous);
					break;
				default:
					break;
			}
			PageCache cache = pageCaches.get(PageKind.current);
			if (bookModel != null && cache != null) {
				cache.save(this.getContext(), bookModel.book.getId());
			}
		}
	}

	/**
	 * Drops styles, both page layouts and all page caches; redraw then lays everything out again.
	 */
	public void clearCaches() {
		StyleManager.clear();
		mainPage.clear();
		secondaryPage.clear();
		pageCaches.clear();
	}
	
	public abstract BookModel createBookModel(Book book);
	
	/**
	 * Records a non-important bookmark with a snippet of up to 30 words and no model id; nothing
	 * happens without a book or with an empty position.
	 */
	public final void addBookmark(TextPosition position) {
		BookModel bookmarkModel = getCurrentBookModel();
		if (bookmarkModel != null && position != null && !position.isEmpty()) {
			addBookmarkLimited(bookmarkModel,
				new Bookmark(
					bookmarkModel.book,
					null,
					SnippetBuilder.build(position, 30), bookmarkModel.getStyleId(),
					false
				)
			);
		}
	}
	
	/**
	 * Equal bookmarks are removed first so the new one never appears twice. A sorted copy is used
	 * so removal does not disturb the list being walked; everything past the first three in
	 * Bookmark.Ordering is removed, e.g. five bookmarks lose those at indices 3 and 4.
	 */
	public final void addBookmarkLimited(BookModel bookmarkModel, Bookmark newBookmark) {
		if (newBookmark == null) {
			return;
		}
		for (Bookmark bookmark : bookmarkModel.getBookmarks()) {
			if (newBookmark.equals(bookmark)) {
				bookmarkModel.removeBookmark(bookmark);
			}
		}
		bookmarkModel.addBookmark(newBookmark);
		List<Bookmark> bookmarkList = new ArrayList<Bookmark>(bookmarkModel.getBookmarks());
		Collections.sort(bookmarkList, new Bookmark.Ordering());
		for (int i = 3; i < bookmarkList.size(); i++) {
			bookmarkModel.removeBookmark(bookmarkList.get(i));
		}
	}
	
	/**
	 * A null id returns to the main page and reports true. Otherwise the model's index is loaded
	 * into secondaryPage, which is cleared when the read returns null; on success its bookmarks
	 * are highlighted and it becomes current, on failure the main page is shown and false is
	 * returned. The scroll task is stopped first because it belongs to the page being left.
	 */
	public final boolean openModel(String modelId) {
		stopScrollTask();
		if (modelId != null) {
			TextStorage.BookIndex index = textStorage.tryReadBookIndex(modelId);
			secondaryPage.setBookIndex(index, null);
			if (index != null) {
				setBookmarkHighlightings(secondaryPage);
				currentPage = secondaryPage;
				return true;
			} else {
				currentPage = mainPage;
				return false;
			}
		} else {
			currentPage = mainPage;
			return true;
		}
	}
	
	public void refreshBookmarks() {
		setBookmarkHighlightings(mainPage);
		setBookmarkHighlightings(secondaryPage);
		repaint();
	}

	public final boolean isMainPageCurrent() {
		return currentPage == mainPage;
	}

	/**
	 * While animating, the extent blends linearly by progress (0 to 100): heights 800 and 600 at
	 * progress 25 give (800·75 + 600·25) / 100 = 650.
	 */
	@Override
	public int computeVerticalScrollExtent() {
		if (!isScrollbarShown()) {
			return 0;
		}
		AnimationProvider animation = this.getAnimationProvider();
		if (animation.isAnimating()) {
			int h1 = getVisiblePageHeight(currentPage, PageKind.current);
			int h2 = getVisiblePageHeight(currentPage, animation.getTargetKind());
			int progress = animation.getProgress();
			return (h1 * (100 - progress) + h2 * progress) / 100;
		} else {
			return getVisiblePageHeight(currentPage, PageKind.current);
		}
	}
	
	/**
	 * Never below 1; in single-page mode the page offset is ignored and the full page height
	 * counts.
	 */
	public final int getVisiblePageHeight(TextPage page, PageKind direction) {
		int offset = this.isSinglePageMode() ? 0 : page.getOffset(direction);
		return Math.max(1, page.getHeight(direction) - offset);
	}
	
	public final boolean isPageAvailable(PageKind direction) {
		return currentPage.isAvailable(direction);
	}
	
	/**
	 * Blends offsets like the extent: offsets 1000 and 1800 at progress 50 give 1400.
	 */
	@Override
	public int computeVerticalScrollOffset() {
		if (!isScrollbarShown()) {
			return 0;
		}
		AnimationProvider animation = this.getAnimationProvider();
		if (animation.isAnimating()) {
			int o1 = getPageOffset(currentPage, PageKind.current);
			int o2 = getPageOffset(currentPage, animation.getTargetKind());
			int progress = animation.getProgress();
			return (o1 * (100 - progress) + o2 * progress) / 100;
		} else {
			return getPageOffset(currentPage, PageKind.current);
		}
	}
	
	public final int getPageOffset(TextPage page, PageKind direction) {
		return this.isSinglePageMode() ? 0 : page.getOffset(direction);
	}
	
	@Override
	public int computeVerticalScrollRange() {
		if (!isScrollbarShown()) {
			return 0;
		}
		return currentPage.getTotalHeight();
	}
	
	/**
	 * Returns false when the main page is already shown, so callers can tell whether a secondary
	 * model was closed.
	 */
	public final boolean returnToMainPage() {
		if (isMainPageCurrent()) {
			return false;
		}
		openModel(null);
		repaint();
		return true;
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (this.isInEditMode()) {
			return;
		}
		super.draw(canvas);
	}

	public final boolean canGoBack() {
		return currentPage.checkStart();
	}

	public final boolean canGoForward() {
		return currentPage.checkEnd();
	}
			
	/**
	 * Moves the current page and records the main page's position in the book model, even when the
	 * secondary page was moved.
	 */
	public final void setPageOffset(int offset) {
		currentPage.setOffset(offset);
		repaint();
		BookModel bookModel = getCurrentBookModel();
		if (bookModel != null) {
			bookModel.setCurrentPage(getPageByType(PageType.main));
		}
	}
	
	/**
	 * Runs as the loadBookmarks callback. Only bookmarks whose model id matches the page's index
	 * are drawn; a bookmark is attached to the page when it has no element yet, and its style
	 * comes from infos by styleId, null when no BookmarkInfo has that id.
	 */
	private void addHighlightings(final TextStorage.BookIndex index, final TextPage page, final Map<Object,BookmarkInfo> infos, final List<Bookmark> bookmarks) {
		for (Bookmark bookmark : bookmarks) {
			if (ParagraphUtils.matches(index.modelId, bookmark.modelId)) {
				if (bookmark.getElement() == null) {
					BookmarkElements.attach(bookmark, page);
				}
				page.addElement(new BookmarkElement(bookmark, infos.get(bookmark.styleId)));
			}
		}
		repaint();
	}
	
	/**
	 * Old BookmarkElements are removed first so a refresh does not stack highlights. Nothing is
	 * done without a book model or a loaded index.
	 */
	private void setBookmarkHighlightings(final TextPage page) {
		final BookModel bookmarkModel = getCurrentBookModel();
		final TextStorage.BookIndex index = page.getBookIndex();
		if (bookmarkModel == null || index == null) {
			return;
		}

		page.removeElements(BookmarkElement.class);

		final Map<Object,BookmarkInfo> infos = new HashMap<Object,BookmarkInfo>();
		for (BookmarkInfo info : bookmarkModel.getBookmarkInfos()) {
			infos.put(info.id, info);
		}
		
		bookmarkModel.loadBookmarks(bookmarks -> addHighlightings(index, page, infos, bookmarks));
	}
	
	public final PageViewState getPageViewState() {
		return currentPage.getViewState(true);
	}

	/**
	 * Used when the bitmap manager cannot draw the current page: paints the layout target straight
	 * onto a painter covering the whole view, then the bookmarks stored in the saved page cache
	 * for this book, from the target's top.
	 */
	public void drawFallback(Canvas canvas) {
		RegionPainter.Config config = new RegionPainter.Config(
			getWidth(),
			getHeight(),
			getWidth(),
			getHeight(),
			0,
			0
		);
		RegionPainter painter = new RegionPainter(
			this.getContext(),
			config,
			0
		);
		LayoutTarget target = getLayoutTarget();
		painter.draw(canvas, target);
		BookModel bookModel = getCurrentBookModel();
		if (bookModel != null) {
			painter.setTop(target.info.getTop());
			PageCache.drawBookmarks(this.getContext(), bookModel.book.getId(), canvas, painter);
		}
	}

	/**
	 * Stops autoscroll and starts an interaction before moving; returns false at the start, where
	 * nothing is repainted.
	 */
	public final boolean goToPreviousPage() {
		stopScrollTask();
		startInteraction();
		if (currentPage.previousPage()) {
			repaint();
			return true;
		} else {
			return false;
		}
	}
	
	private void redrawPage() {
		onPageShown();
	}
	
	@Override
	public int getMainAreaHeight() {
		// Example: view height 1920, footer 60 and topOffset 0 give 1860.
		Footer footer = this.getFooter();
		int res = this.getHeight();
		return (footer != null ? (res - footer.height()) : res) - topOffset;
	}

	public final int findText(String text) {
		return currentPage.findText(text);
	}

	@Override
	public Footer getFooter() {
		Footer footer = this.footer;

		switch (LayoutSettings.get(getContext()).pageMode.getValue()) {
			case 4:
				if (!(footer instanceof ProgressFooter)) {
					if (footer != null) {
						UiScheduler.getInstance().cancel(footer.task);
					}
					footer = new ProgressFooter(this);
					UiScheduler.getInstance().schedule(footer.task, 15000L);
					this.footer = footer;
				}
				break;
			case 3:
				if (!(footer instanceof ClockFooter)) {
					if (footer != null) {
						UiScheduler.getInstance().cancel(footer.task);
					}
					footer = new ClockFooter(this);
					UiScheduler.getInstance().schedule(footer.task, 15000L);
					this.footer = footer;
				}
				break;
			default:
				if (footer != null) {
					UiScheduler.getInstance().cancel(footer.task);
					this.footer = null;
				}
				break;
		}
		return this.footer;
	}

	/**
	 * Resets the indicator of the existing footer only and never creates one.
	 */
	public final void resetFooter() {
		Footer footer = this.footer;
		if (footer != null) {
			footer.indicator.reset();
		}
	}
	
	/**
	 * Zero without a selection; otherwise SelectionCounter walks the current page between the
	 * range's start and end.
	 */
	public int getCountOfSelectedWords() {
		Range range = currentPage.getSelection();
		if (range == null) {
			return 0;
		} else {
			SelectionCounter visitor = new SelectionCounter(currentPage);
			visitor.setRange(range.start, range.end);
			return visitor.count();
		}
	}

	@Override
	public String getContentDescription() {
		try {
			PageDescriptionBuilder builder = new PageDescriptionBuilder(currentPage);
			builder.setRange(currentPage.getPosition(), currentPage.getEndPosition());
			return builder.getText();
		} catch (Throwable e) {
			return "";
		}
	}
	
	@Override
	public void onTap(Point point) {
		boolean hadSelection = currentPage.removeElements(SelectionElement.class);
		TextHit hit = currentPage.findElement(point.x, point.y, TextHit.typesOf(WordElement.class, ImageElement.class));
		if (hit != null) {
			currentPage.addElement(new SelectionElement(currentPage, hit.element));
			repaint();
		} else {
			if (hadSelection) {
				repaint();
			}
		}
	}
	
	/**
	 * Ends the interaction before moving; returns false at the end of the text.
	 */
	public final boolean goToNextPage() {
		endInteraction();
		if (currentPage.nextPage()) {
			repaint();
			return true;
		}
		return false;
	}
	
	/**
	 * The word count is taken before clearing, since afterwards it would be zero; listeners hear
	 * of the change only when words were selected.
	 */
	public boolean clearSelection() {
		if (currentPage.getSelectedRegion() != null) {
			stopScrollTask();
			boolean hadWords = getCountOfSelectedWords() > 0;
			currentPage.clearSelection();
			repaint();
			if (hadWords) {
				notifySelectionChanged();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * No-op when the main page is already shown at that position. Otherwise the current place is
	 * saved as a bookmark (only done on the main page), the main page moves and becomes current,
	 * and the new position is recorded in the book model.
	 */
	public boolean gotoBookmark(Position position) {
		if (!isMainPageCurrent() || !position.equals(mainPage.getPosition())) {
			addCurrentBookmark();
			mainPage.setPosition(position);
			returnToMainPage();
			repaint();
			BookModel bookModel = getCurrentBookModel();
			if (bookModel != null) {
				bookModel.setCurrentPage(getPageByType(PageType.main));
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * A label without a model jumps within the main model to the start of its paragraph; a label
	 * with a model opens that model and places the secondary page at the paragraph's start.
	 */
	public void openLabel(String id) {
		ModelLabel label = textStorage.readLabel(id);
		if (label != null) {
			String modelId = label.model;
			if (modelId == null) {
				Position position = new FixedPosition(label.paragraph, 0, 0);
				boolean currentIsMain = isMainPageCurrent();
				if (gotoBookmark(position) && currentIsMain) {
					new LoadTimer(position);
				}
			} else {
				openModel(modelId);
				secondaryPage.setParagraph(label.paragraph, 0, 0);
				repaint();
			}
		}
	}

	/**
	 * A null book clears the widget; otherwise the model is opened at the position stored in it.
	 */
	public void setBook(Book book) throws BookException {
		BookModel bookModel = (book != null) ? createBookModel(book) : null;
		applyBook(bookModel, (bookModel != null) ? bookModel.getPosition() : null);
	}
	
	public final BookModel getCurrentBookModel() {
		return book;
	}
	
	public final Book getCurrentBookDescription() {
		BookModel bookModel = getCurrentBookModel();
		return (bookModel != null) ? bookModel.book : null;
	}
	
	/**
	 * Blocks the calling thread until TextStorage stops reporting that the book is still loading.
	 * The hyphenator for the book's language is loaded before the index is set so the first layout
	 * hyphenates with it; a null index leaves no book at all.
	 */
	public final void applyBook(BookModel bookModel, Position position) throws BookException {
		stopScrollTask();
		book = bookModel;
		repaint();
		if (bookModel == null) {
			mainPage.setBookIndex(null, null);
			resetFooter();
		} else {
			textStorage.setBook(bookModel.book);
			for (;;) {
				TextStorage.BookIndex bookIndex;
				try {
					// BookLoadingInProgressException retries the read every 50 ms; an interrupted
					// sleep is ignored and the loop goes on.
					bookIndex = textStorage.readBookIndex(null);
				} catch (BookLoadingInProgressException e) {
					try {
						Thread.sleep(50);
					} catch (Throwable t) {
					}
					continue;
				}
				if (bookIndex != null) {
					Hyphenator.get(this.getContext()).load(bookModel.book.getLanguage());
					mainPage.setBookIndex(bookIndex, position);
					resetFooter();
					setBookmarkHighlightings(mainPage);
					preparePage(mainPage, PageKind.current);
					break;
				}
				// No index was read, so the book is dropped and the main page emptied.
				book = null;
				mainPage.setBookIndex(null, null);
				break;
			}
		}
		// Always ends on the main page with the secondary page emptied. Clearing tocCache
		// makes the next getPageNumbers call open the table of contents of the new book.
		openModel(null);
		secondaryPage.setBookIndex(null, null);
		tocCache = null;
		repaint();
	}
	
	/**
	 * Only the main page's place is saved, with a 30-word snippet.
	 */
	public final void addCurrentBookmark() {
		BookModel bookModel = getCurrentBookModel();
		if (bookModel != null && isMainPageCurrent()) {
			addBookmarkLimited(bookModel, getBookmarkRecord(30, false));
		}
	}
	
	/**
	 * Built from the current page, so on the secondary page the bookmark carries that model's id;
	 * null without a book or with an empty position.
	 */
	public Bookmark getBookmarkRecord(int maxWordCount, boolean important) {
		BookModel bookModel = getCurrentBookModel();
		TextPage page = currentPage;
		TextPosition position = page.getPosition();
		return ((bookModel == null) || (position == null) || position.isEmpty()) ? null :
			new Bookmark(
				bookModel.book,
				page.getBookIndex().modelId,
				SnippetBuilder.build(position, maxWordCount),
				bookModel.getStyleId(),
				important
			);
	}
	
	@Override
	public final PageNumbers getPageNumbers() {
		BookModel bookModel = getCurrentBookModel();
		if (bookModel == null) {
			return null;
		}
		if (tocCache == null) {
			tocCache = textStorage.openTableOfContents();
			if (tocCache == null) {
				tocCache = new Object();
			}
		}
		Object cache = tocCache;
		return (cache instanceof PageNumbers) ? (PageNumbers) cache : null;
	}
	
	/**
	 * Maps each page index to the main page's position for it; null and -1 indices are skipped.
	 */
	public HashMap<Integer,Integer> getPageNumberMap(PageNumbers pageNumbers) {
		final HashMap<Integer,Integer> result = new HashMap<Integer,Integer>();
		for (PageNumber pageNumber : pageNumbers.entries) {
			if ((pageNumber.index != null) && (pageNumber.index != -1)) {
				result.put(pageNumber.index, mainPage.findPosition(pageNumber.index, true));
			}
		}
		return result;
	}

	/**
	 * The paragraph index, one more when the position is at the last word: paragraph 12 ending on
	 * its last word gives 13. Null when the main page has no position.
	 */
	public Integer getCurrentPageIndex() {
		TextPosition position = mainPage.getPosition();
		return (position != null) ? position.getParagraph() + (position.isLastWord() ? 1 : 0) : null;
	}
	
	@Override
	public PageViewState getPagePosition() {
		return getPageViewState();
	}

	/** Shows page number page (1-based) and saves the place; a page out of range changes nothing. */
	public void gotoPage(int page) {
		stopScrollTask();
		// The page is turned into a 0-based index: page 5 asks the current page for index 4.
		if (currentPage.gotoPage(page - 1)) {
			BookModel bookModel = getCurrentBookModel();
			if (bookModel != null) {
				bookModel.setCurrentPage(getPageByType(PageType.main));
			}
			repaint();
			onPageShown();
		}
	}

	/** Names the colour profile pages are painted in, and paints them so. */
	public void setColorProfileName(String name) {
		ColorProfile.current(getContext()).setValue(name);
		// Both layouts are dropped so the next paint uses the new profile's colours.
		mainPage.clear();
		secondaryPage.clear();
		updateStyle();
		repaint();
	}

	/** Lays the pages out again with the settings in force (after clearCaches) and shows them. */
	public void redraw() {
		updateStyle();
		resetFooter();
		repaint();
		onPageShown();
	}

	/**
	 * pageMode 2 is single-page mode, in which scroll offsets are treated as zero.
	 */
	public final boolean isSinglePageMode() {
		return LayoutSettings.get(getContext()).pageMode.getValue() == 2;
	}
	
	public void openBook(Book bookDescription, Position position) throws BookException {
		applyBook(bookDescription != null ? createBookModel(bookDescription) : null, position);
	}
	
	/**
	 * The bitmap manager is sized to the width and main area height before preparing, so the
	 * bitmap matches the current footer and topOffset.
	 */
	public final void preparePage(final TextPage page, PageKind direction) {
		page.setKind(direction);
		getBitmapManager().setSize(getWidth(), getMainAreaHeight());
		getBitmapManager().prepare(getPageRenderer(direction));
	}

	/**
	 * Runs on the executor. When no footer was drawn, the view state is computed and a repaint
	 * requested first; then the next and previous bitmaps are prepared.
	 */
	private void prepareNeighbours(boolean footerDrawn, TextPage page) {
		if (!footerDrawn) {
			page.getViewState(true);
			repaint();
		}
		preparePage(page, PageKind.next);
		preparePage(page, PageKind.previous);
	}

	private void prepareNeighboursAsync(boolean footerDrawn, TextPage page) {
		executor.execute(() -> prepareNeighbours(footerDrawn, page));
	}

	/**
	 * Removes any selection and repaints only if one existed.
	 */
	@Override
	public void onStop() {
		if (currentPage.removeElements(SelectionElement.class)) {
			repaint();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopScrollTask();
		goToPreviousPage();
		goToNextPage();
	}

	@Override
	public Parcelable onSaveInstanceState() {
		return this.isInEditMode() ? null : new TextWidgetState(super.onSaveInstanceState(), this);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (this.isInEditMode()) {
			return;
		}

		TextWidgetState widgetState = (TextWidgetState) state;
		super.onRestoreInstanceState(widgetState.getSuperState());
		try {
			openBook(widgetState.book, widgetState.position);
			if (widgetState.isMain) {
				openModel(null);
			} else {
				openModel(widgetState.modelId);
				secondaryPage.setPosition(widgetState.secondaryPosition);
			}
			repaint();
		} catch (BookException e) {
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (translateY != 0) {
			canvas.translate(0, translateY);
		}
		getBitmapManager().setSize(getWidth(), getMainAreaHeight());

		AnimationProvider animationProvider = this.getAnimationProvider();
		switch (animationProvider.getState()) {
			case NoScrolling:
			case PreManualScrolling:
				drawPage(canvas);
				onPageShown();
				break;

			case ManualScrolling:
			case AnimatedScrollingForward:
			case AnimatedScrollingBackward:
			case TerminatedScrollingForward:
			case TerminatedScrollingBackward:
				animationProvider.draw(canvas);
				drawFooter(canvas, animationProvider);
				break;

			default:
				break;
		}
	}

	/**
	 * When the bitmap cannot be drawn, the fallback is painted and neighbours are not prepared.
	 * Otherwise neighbour preparation is posted to the UI queue, then handed to the executor,
	 * capturing the page current at draw time.
	 */
	public final void drawPage(Canvas canvas) {
		if (!getBitmapManager().draw(getPageRenderer(PageKind.current), canvas, 0, 0, bitmapPaint)) {
			drawFallback(canvas);
			return;
		}
		final boolean footerDrawn = drawFooter(canvas, null);
		final TextPage page = currentPage;
		post(() -> prepareNeighboursAsync(footerDrawn, page));
	}

	@Override
	public BitmapManager.PageRenderer getPageRenderer(final PageKind kind) {
		return new BitmapManager.PageRenderer() {
			@Override
			public String render(Bitmap bitmap) {
				PaintContext context = createPaintContext();
				String result = currentPage.paint(new Canvas(bitmap), kind, context);
				if (isMainPageCurrent() && result != null) {
					pageCaches.put(kind, context.pageCache);
					BookModel bookModel = getCurrentBookModel();
					if (bookModel != null && kind == PageKind.current) {
						context.pageCache.save(getContext(), bookModel.book.getId());
					}
				}
				return result;
			}

			@Override
			public String getKey() {
				return currentPage.getPageKey(kind);
			}

			@Override
			public void renderDirect(Canvas canvas) {
				currentPage.paintDirect(canvas, kind);
			}
		};
	}

	@Override
	public void onPageTurnedAsync(final PageKind direction) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				onPageTurned(direction);
			}
		});
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (keepPosition && oldw == w) {
			topOffset += h - oldh;
			translateY -= scrollDelta;
		} else {
			topOffset = 0;
			translateY = 0;
		}

		final AnimationProvider animationProvider = this.getAnimationProvider();
		animationProvider.reset();
	}

	/**
	 * Moves only when the page in that direction exists.
	 */
	public void scrollManuallyTo(Point point) {
		final AnimationProvider animationProvider = this.getAnimationProvider();
		if (isPageAvailable(animationProvider.kindAt(point.x, point.y))) {
			animationProvider.scrollTo(point.x, point.y);
			repaint();
		}
	}

	/**
	 * A tap towards a missing page resets the animation instead of starting one.
	 */
	public void animateTapTo(final Point point) {
		final AnimationProvider animationProvider = this.getAnimationProvider();
		if (!this.isPageAvailable(animationProvider.kindAt(point.x, point.y))) {
			animationProvider.reset();
			return;
		}
		animationProvider.animateTap(point.x, point.y);
	}
	
	/**
	 * Copies the page's position into a FixedPosition; null for no or empty position.
	 */
	public final Position getPageCurrentPosition(TextPage page) {
		TextPosition lop = page.getPosition();
		return ((lop == null) || lop.isEmpty()) ? null : new FixedPosition(lop);
	}
	
	public Position getPageByType(PageType type) {
		switch (type) {
			case main:
				return getPageCurrentPosition(mainPage);
			case secondary:
				return getPageCurrentPosition(secondaryPage);
			case active:
			default:
				return getPageCurrentPosition(currentPage);
		}
	}

	/**
	 * Ignores the current kind and pages that do not exist.
	 */
	public void animatePage(PageKind kind) {
		if ((kind != PageKind.current) && isPageAvailable(kind)) {
			AnimationProvider animator = getAnimationProvider();
			animator.startAnimation(kind, null, null);
		}
	}

	public void dragTo(Point point) {
		this.getAnimationProvider().startDrag(point.x, point.y);
	}

	/**
	 * Runs on the executor: shifts the caches, ends the animation, then posts redrawPage to the UI
	 * thread so onPageShown runs there.
	 */
	private void onPageTurned(PageKind direction) {
		switchPage(direction);
		this.getAnimationProvider().terminate();
		repaint();
		post(new Runnable() {
			@Override
			public void run() {
				redrawPage();
			}
		});
	}

	/**
	 * Scrolls the page it was created for, 400 ms after construction, since the constructor
	 * schedules it. Each run scrolls, finishes the scroll and calls startScrollAt with the
	 * direction at the start point, so a direction of none stops it and a reversed one replaces
	 * it.
	 */
	public class ScrollTask implements Runnable {
		public final boolean forward;
		public final Point startPoint;
		public final TextPage page = currentPage;

		public ScrollTask(boolean forward, Point startPoint) {
			this.forward = forward;
			// Copied so later changes to the caller's Point do not move it; startScrollAt updates
			// this copy in place.
			this.startPoint = new Point(startPoint);

			UiScheduler.getInstance().schedule(this, 400L);
		}

		public final void cancel() {
			UiScheduler.getInstance().cancel(this);
		}

		@Override
		public void run() {
			page.scroll(forward, 2, 1);
			page.finishScroll();
			startScrollAt(startPoint, page.directionTo(startPoint.x, startPoint.y));
			repaint();
		}
	}

	/**
	 * A task for another page is stopped first. The same direction only moves the start point and
	 * keeps the current schedule; the opposite direction replaces the task; none stops it.
	 */
	public final void startScrollAt(Point point, ScrollDirection direction) {
		synchronized (lock) {
			if ((pendingScroll != null) && (pendingScroll.page != currentPage)) {
				stopScrollTask();
			}
			switch (direction) {
				case forward:
					if ((pendingScroll != null) && !pendingScroll.forward) {
						stopScrollTask();
					}
					if (pendingScroll == null) {
						pendingScroll = new ScrollTask(true, point);
					} else {
						pendingScroll.startPoint.set(point.x, point.y);
					}
					break;
				case back:
					if ((pendingScroll != null) && pendingScroll.forward) {
						stopScrollTask();
					}
					if (pendingScroll == null) {
						pendingScroll = new ScrollTask(false, point);
					} else {
						pendingScroll.startPoint.set(point.x, point.y);
					}
					break;
				case none:
					stopScrollTask();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Java monitors are reentrant, so startScrollAt can call this while holding lock.
	 */
	public final void stopScrollTask() {
		synchronized (lock) {
			if (pendingScroll != null) {
				pendingScroll.cancel();
				pendingScroll = null;
			}
		}
	}

	/**
	 * With a selection, a tap sets the autoscroll direction relative to the selected region and is
	 * consumed.
	 */
	public boolean onPageTap(Point point) {
		final Region selectedRegion = currentPage.getSelectedRegion();
		if (selectedRegion != null) {
			startScrollAt(point, currentPage.directionFor(selectedRegion, point.x, point.y));
			repaint();
			return true;
		}
		return false;
	}

	/**
	 * The first registered element that accepts the anchor handles it, and the search stops there.
	 */
	public boolean dispatchBookmarkClick(Bookmark bookmark) {
		if (bookmark == null) {
			return false;
		}
		BookmarkLayoutElement anchor = new BookmarkLayoutElement(bookmark);
		
		for (PageElement element : findElements(BookmarkLayoutElement.class)) {
			if (element.accepts(anchor)) {
				element.apply(anchor, null);
				return true;
			}
		}
		return false;
	}

	/**
	 * Refused when a selection already exists or the point cannot be selected; when no region lies
	 * under the point, it still repaints and reports true.
	 */
	public boolean selectAt(Point point) {
		if (currentPage.getSelectedRegion() != null) {
			return false;
		}
		if (!currentPage.canSelectAt(point.x, point.y)) {
			return false;
		}
		startInteraction();
		Region region = currentPage.regionAt(point.x, point.y);
		if (region != null) {
			startScrollAt(point, currentPage.directionFor(region, point.x, point.y));
		}
		repaint();
		return true;
	}

	public final PageArea getAreaAt(Point point) {
		return currentPage.areaAt(point.x, point.y);
	}
	
	public final TextHit getElementAt(Point point) {
		return currentPage.elementAt(point.x, point.y);
	}
	
	/**
	 * The search radius is a quarter of the touch size and regionNear receives its square: touch
	 * size 48 gives 12 and 144.
	 */
	public boolean selectWordAt(Point point) {
		float radius = Display.get(this.getContext()).getTouchSize() / 4;
		Region region = currentPage.regionNear(point.x, point.y, radius * radius);
		if (region == null) {
			return false;
		}
		startInteraction();
		startScrollAt(point, currentPage.directionFor(region, point.x, point.y));
		repaint();
		return true;
	}

	public final void refreshSelection() {
		if (currentPage.updateSelection())  {
			repaint();
		}
	}

	public final void refreshSelectionStart() {
		if (currentPage.updateSelectionStart()) {
			repaint();
		}
	}

	public final void refreshSelectionEnd() {
		if (currentPage.updateSelectionEnd()) {
			repaint();
		}
	}

	/**
	 * A null position is ignored.
	 */
	public final void gotoPosition(Position position) {
		if (position != null) {
			currentPage.setPosition(position);
			repaint();
		}
	}

	public final boolean isPageReady() {
		return currentPage.isReady();
	}

	@Override
	public void onStopSelection() {
	}

	public String getSelectedText() {
		SelectedText selected = currentPage.getSelection();
		return (selected != null) ? selected.getText() : null;
	}

	public SelectedText getSelectedTextData() {
		return currentPage.getSelection();
	}
	
	/**
	 * Null from applyPosition means the position could not be applied. On the main page a bookmark
	 * is added for the returned position when it differs from the main page's position, and the
	 * main position is recorded in the book model.
	 */
	public boolean applyBookmarkPosition(Position position) {
		TextPosition lop = currentPage.applyPosition(position);
		if (lop == null) {
			return false;
		}
		if (isMainPageCurrent() && !lop.equals(mainPage.getPosition())) {
			addBookmark(lop);
		}
		BookModel bookModel = getCurrentBookModel();
		if (bookModel != null) {
			bookModel.setCurrentPage(getPageByType(PageType.main));
		}
		repaint();
		return true;
	}
	
	/**
	 * Null when the book has no table of contents or the main page has no position.
	 */
	public PageNumber getCurrentPageInfo() {
		PageNumbers pageNumbers = getPageNumbers();
		if (pageNumbers == null) {
			return null;
		}
		Integer index = getCurrentPageIndex();
		if (index == null) {
			return null;
		}
		return pageNumbers.get(index);
	}
	
	public final void addElement(PageElement element) {
		elements.add(element);
	}

	/**
	 * Matches exact classes through List.contains, so subclasses of a listed type are not
	 * returned; the scan is linear over all elements.
	 */
	public List<PageElement> findElements(Class<? extends LayoutElement>... types) {
		final List<Class<? extends LayoutElement>> typeList = Arrays.asList(types);
		final List<PageElement> res = new ArrayList<PageElement>();
		for (PageElement element : elements) {
			if (typeList.contains(element.type)) {
				res.add(element);
			}
		}
		return res;
	}

	public StyleManager getStyleManager() {
		return StyleManager.get(getContext(), "Base");
	}
	
	public BaseStyle getBaseStyle() {
		return getStyleManager().baseStyle;
	}
}
