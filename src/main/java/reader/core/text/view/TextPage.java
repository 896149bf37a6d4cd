/*
 * Cuts one model of a book into pages and serves the shown one to the widget. ensureLayout
 * measures the widget, sets the text box from the margins and styles, and calls paginate, which
 * lays out every paragraph once and records where each page starts. build lays out one page's
 * lines again on demand, and paint, the hit tests, the selection and the search all work on that
 * built page. position, page and starts are shared state, and version is bumped on every change to
 * a page's picture so getPageKey gives a new key. Public methods are synchronized on the page.
 */
package reader.core.text.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.zenvovel.image.FileImage;
import org.zenvovel.text.widget.TextWidget;

import app.core.region.layout.LayoutTarget;
import app.core.textcache.style.StyleContext;
import app.core.textcache.style.StyleParams;
import app.region.RectRegion;
import app.region.Region;
import app.region.RegionPainter;
import app.textcache.Alignment;
import app.textcache.FixedPosition;
import app.textcache.Position;
import app.textcache.SearchMatch;
import app.textcache.TextStorage;
import app.textcache.TextStorage.ParagraphElement;
import app.textcache.TextStyle;
import reader.core.paint.PageViewState;
import reader.core.paint.PaintContext;
import reader.core.paint.settings.ColorProfile;
import reader.core.paint.settings.LayoutSettings;
import reader.core.text.region.BookmarkLayoutElement;
import reader.core.text.region.ImageElement;
import reader.core.text.region.LayoutElement;
import reader.core.text.region.WordElement;
import reader.core.text.view.style.StyleManager;
import reader.core.text.widget.BookmarkElement;
import reader.core.text.widget.SelectionElement;
import reader.core.util.PageKind;
import util.cache.LruMap;

/**
 * One model of a book (the main text or its notes) cut into pages for the widget's size, and the
 * page of it shown. Lines break at spaces (a word wider than the line breaks between characters),
 * are aligned as the paragraph's style says and fill a page down to the bottom margin; a new
 * section or a page break starts a new page. The pages are found once for a size and style (their
 * starts kept), and a page's lines are laid out again when it is painted. The elements added (a
 * selection, bookmarks) are highlighted.
 */
public final class TextPage {
    public final TextWidget widget;
    private TextStorage.BookIndex index;
    /** The place the page shown holds; kept while the layout changes. */
    private Position position = new FixedPosition(0, 0, 0);
    /** Where each page of the layout starts; null until laid out. */
    private List<TextPosition> starts;
    private int page;
    private int layoutWidth, layoutHeight;
    /** Changes whenever a page's picture would: its key holds it. */
    private int version;
    private final List<Object> elements = new ArrayList<>();
    /**
     * Built pages by number, held in an LruMap of size 4 and dropped whenever the layout is.
     */
    private final Map<Integer, Page> pages = new LruMap<>(4);
    /**
     * Scaled images by path, held in an LruMap of size 16.
     */
    private final Map<String, Bitmap> images = new LruMap<>(16);
    /**
     * One Paint per style context; emptied on each new layout so paints follow the current profile
     * and sizes.
     */
    private final Map<StyleContext, Paint> paints = new HashMap<>();
    private StyleManager styles;
    private StyleParams params;
    private LayoutTarget target;
    private int lineSpacing;
    /**
     * The text box: the widget's size less the four margins. Line positions and page overflow are
     * measured against it.
     */
    private final Rect box = new Rect();
    /** Where a selection drag is, and whether it moves the selection's start or end. */
    private int pointerX, pointerY;
    private boolean movingStart;

    /**
     * One line of a paragraph: where it starts in the model, its left edge and usable width, its
     * elements with the gaps between them, and the height and paragraph spacing that paginate and
     * build add up.
     */
    private static final class Line {
        final TextPosition start;
        final int left, avail;
        final List<LayoutElement> elements = new ArrayList<>();
        /** Indices of the elements that follow a space. */
        final List<Integer> gaps = new ArrayList<>();
        int width, ascent, descent;
        int spaceBefore, spaceAfter;
        boolean first, last, breakBefore, breakAfter;

        Line(TextPosition start, int left, int avail) {
            this.start = start;
            this.left = left;
            this.avail = avail;
        }

        int height() {
            return ascent + descent;
        }
    }

    private static final class Page {
        final List<Line> lines = new ArrayList<>();
    }

    public TextPage(TextWidget widget) {
        this.widget = widget;
    }

    /**
     * Replaces the model and moves to position, or to the start for null. The elements (selection,
     * bookmarks) are dropped along with the old model.
     */
    public synchronized void setBookIndex(TextStorage.BookIndex index, Position position) {
        this.index = index;
        this.position = position != null ? new FixedPosition(position) : new FixedPosition(0, 0, 0);
        elements.clear();
        clear();
    }

    public synchronized TextStorage.BookIndex getBookIndex() {
        return index;
    }

    /** Drops the layout; the next use lays the model out again with the current settings. */
    public synchronized void clear() {
        // A null starts makes the next ensureLayout paginate again.
        starts = null;
        pages.clear();
        paints.clear();
        version++;
    }

    // Layout.

    private boolean ensureLayout() {
        // Makes sure a layout exists for the widget's current size, and says whether one is ready.
        // A layout is reused only while the size matches, so changed settings need clear first. It
        // gives false when there is no model, no size, or margins that leave no box.
        final int width = widget.getWidth();
        final int height = widget.getMainAreaHeight();
        if (index == null || width <= 0 || height <= 0) {
            return false;
        }
        if (starts != null && width == layoutWidth && height == layoutHeight) {
            return true;
        }
        final LayoutSettings settings = LayoutSettings.get(widget.getContext());
        // Example: a view 1080 wide with side margins of 20 gives a box from x 20 to 1060.
        box.set(settings.leftMargin.getValue(), settings.topMargin.getValue(),
                width - settings.rightMargin.getValue(), height - settings.bottomMargin.getValue());
        if (box.width() <= 0 || box.height() <= 0) {
            return false;
        }
        layoutWidth = width;
        layoutHeight = height;
        styles = widget.getStyleManager();
        lineSpacing = styles.baseStyle.lineSpacing.getValue();
        params = new StyleParams(widget.getResources().getDisplayMetrics().densityDpi, box.width());
        final ColorProfile profile = widget.getColorProfile();
        // A dark profile makes the target invert the book's own colours; otherwise they are used
        // as they are.
        target = new LayoutTarget(profile.isDark() ? LayoutTarget.Kind.invert : LayoutTarget.Kind.use,
                profile.textColor.getValue(), profile.linkColor.getValue());
        pages.clear();
        paints.clear();
        version++;
        paginate();
        // The page is found again from the kept position, so the reader stays at the same place
        // after a resize.
        page = findPage(position);
        return true;
    }

    /**
     * Walks every line of every paragraph while adding heights to y, and records a page start
     * whenever a line would pass box.bottom or a break asks for one.
     */
    private void paginate() {
        final List<TextPosition> result = new ArrayList<>();
        TextPosition pageStart = null;
        int y = 0;
        for (int p = 0; p < index.size; p++) {
            for (Line line : layoutParagraph(p)) {
                // The space before a paragraph is counted only while its first line is not the
                // first on a page; a new page resets h to the bare height.
                int h = line.height() + (line.first ? line.spaceBefore : 0);
                // The first line of a page is always placed, even when it is taller than the box,
                // so an oversized line gets a page of its own and no page is empty.
                if (pageStart != null && (line.breakBefore || y + h > box.bottom)) {
                    result.add(pageStart);
                    pageStart = null;
                }
                if (pageStart == null) {
                    pageStart = line.start;
                    y = box.top;
                    h = line.height();
                }
                y += h + (line.last ? line.spaceAfter : 0);
                // A break after the line closes the page right there, and the next line opens a
                // new one.
                if (line.breakAfter) {
                    result.add(pageStart);
                    pageStart = null;
                }
            }
        }
        // The open page is kept, and a model with no paragraphs still gets one page at its start,
        // so starts is never empty.
        if (pageStart != null || result.isEmpty()) {
            result.add(pageStart != null ? pageStart : position(0, 0, 0));
        }
        starts = result;
    }

    /** The lines of page n, laid out as paginate placed them. */
    private Page build(int n) {
        // Lays the paragraphs out again from the page's first paragraph, skipping lines before its
        // start and stopping at the first line of the next page. Because build does not check
        // box.bottom, the recorded starts alone decide which lines the page gets. Without a next
        // page, it runs to the end of the model.
        Page built = pages.get(n);
        if (built != null) {
            return built;
        }
        built = new Page();
        final TextPosition from = starts.get(n);
        final TextPosition until = n + 1 < starts.size() ? starts.get(n + 1) : null;
        int y = box.top;
        for (int p = from.paragraph; p < index.size; p++) {
            for (Line line : layoutParagraph(p)) {
                if (line.start.compareTo(from) < 0) {
                    continue;
                }
                if (until != null && line.start.compareTo(until) >= 0) {
                    pages.put(n, built);
                    return built;
                }
                // As in paginate, the space before a paragraph counts only when lines are already
                // on the page.
                if (!built.lines.isEmpty() && line.first) {
                    y += line.spaceBefore;
                }
                place(line, y);
                y += line.height() + (line.last ? line.spaceAfter : 0);
                built.lines.add(line);
            }
        }
        pages.put(n, built);
        return built;
    }

    /**
     * Moves a line down to top. Every box gets the line's height, a word's baseline becomes top
     * plus the line's ascent less its shift, and an image's top is raised so the bitmap ends on
     * the baseline. The += works because layoutParagraph makes fresh elements on every call, so
     * each is placed only once.
     */
    private void place(Line line, int top) {
        for (LayoutElement element : line.elements) {
            element.rect.top = top;
            element.rect.bottom = top + line.height();
            if (element instanceof WordElement) {
                ((WordElement) element).baseline += top + line.ascent;
            } else {
                element.rect.top = top + line.ascent - ((ImageElement) element).bitmap.getHeight();
            }
        }
    }

    private TextPosition position(int paragraph, int word, int character) {
        return new TextPosition(index, paragraph, word, character, false);
    }

    /**
     * Makes one Paint per style context on first use, with a text size of at least 1 and the
     * colour made fully opaque by setting the alpha byte.
     */
    private Paint paint(StyleContext style) {
        Paint paint = paints.get(style);
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            paint.setTextSize(Math.max(1, style.getFontSize(params)));
            final int face = (style.isBold() ? Typeface.BOLD : 0) | (style.isItalic() ? Typeface.ITALIC : 0);
            paint.setTypeface(Typeface.create(StyleManager.typeface(style.getFontFamilies()), face));
            paint.setUnderlineText(style.isUnderlined());
            paint.setStrikeThruText(style.isStruckThrough());
            paint.setColor((int) style.getTextColor(target, false) | 0xFF000000);
            paints.put(style, paint);
        }
        return paint;
    }

    /** A paragraph cut into lines of the text's width. */
    private List<Line> layoutParagraph(int p) {
        // Feeds the paragraph's elements in order to a LineBuilder, keeping the current style on a
        // stack along with the current link. Afterwards, the first line gets the page-break flag
        // and the space before, and the last line gets the space after.
        final List<ParagraphElement> items = index.readParagraphs(p);
        final StyleContext base = styles.paragraphStyle(index.getKind(p));
        final int left = box.left + base.getLeftInset(params);
        final int avail = box.right - base.getRightInset(params) - left;
        // Index of the paragraph's last type-0 element, or -1 if there is none; LineBuilder.start
        // sets the TextPosition flag for positions from it on.
        int lastWord = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getType() == 0) {
                lastWord = i;
            }
        }
        final LineBuilder builder = new LineBuilder(p, base, left, avail, lastWord);
        final ArrayDeque<StyleContext> stack = new ArrayDeque<>();
        StyleContext style = base;
        String link = null;
        byte linkKind = 0;
        boolean breakBefore = false;
        for (int i = 0; i < items.size(); i++) {
            final ParagraphElement item = items.get(i);
            switch (item.getType()) {
                // Type 0 is a word in the current style that carries the current link. Its
                // baseline field holds the negated baseline shift until place adds the line's
                // position.
                case 0: {
                    final WordElement word = new WordElement(((TextStorage.TextElement) item).text, paint(style));
                    word.baseline = -style.getBaselineShift(params);
                    word.link = link;
                    word.linkKind = linkKind;
                    builder.add(word, i, 0);
                    break;
                }
                // Type 14 adds a lone space as a word in the chunk: it takes width but, unlike
                // type 13, lets no break happen there.
                case 14: {
                    builder.add(new WordElement(" ", paint(style)), i, 0);
                    break;
                }
                // Type 13 closes the current chunk, so the words before it may go onto a new line,
                // and keeps the space's width to put before the next chunk.
                case 13:
                    builder.space(paint(style).measureText(" "));
                    break;
                // Types 6 and 7 push the style. Type 7 also starts a link, with the element's text
                // as the target and its styleLevel as the kind.
                case 6:
                    stack.push(style);
                    style = styles.inlineStyle(style, ((TextStorage.BoundaryMark) item).value);
                    break;
                case 7:
                    stack.push(style);
                    linkKind = ((TextStorage.StyledText) item).styleLevel;
                    link = ((TextStorage.StyledText) item).text;
                    style = styles.inlineStyle(style, linkKind);
                    break;
                // Type 8 restores the pushed style. The link ends only when the mark's value
                // equals the link's kind, so other closing marks inside a link keep it.
                case 8:
                    if (!stack.isEmpty()) {
                        style = stack.pop();
                    }
                    if (((TextStorage.BoundaryMark) item).value == linkKind) {
                        link = null;
                    }
                    break;
                // Type 9 replaces the style with one built from the book's own style, without a
                // push.
                case 9:
                    style = styles.bookStyle(style, (TextStyle) item);
                    break;
                // Type 1: an image that loads starts a chunk of its own; one that fails to load is
                // left out.
                case 1: {
                    final Bitmap bitmap = image((TextStorage.ImageElement) item);
                    if (bitmap != null) {
                        builder.flush();
                        builder.add(new ImageElement(bitmap), i, 0);
                    }
                    break;
                }
                // Type 2 ends the line, and the next starts at the following element.
                case 2:
                    builder.newLine(i + 1);
                    break;
                // Type 3 ends the line and marks it to close the page right after it.
                case 3:
                    builder.flush();
                    builder.line.breakAfter = true;
                    builder.newLine(i + 1);
                    break;
                // Type 5 makes the paragraph begin a new page.
                case 5:
                    breakBefore = true;
                    break;
                // Type 10 ends any open line, adds a line with only the style's height, and starts
                // another after it.
                case 10:
                    builder.newLine(i);
                    builder.emptyLine(paint(style));
                    builder.newLine(i + 1);
                    break;
                default:
                    break;
            }
        }
        // finish leaves at least one line, so both the first and the last line exist even for an
        // empty paragraph.
        final List<Line> lines = builder.finish(paint(base));
        final Line first = lines.get(0);
        first.first = true;
        first.breakBefore = breakBefore;
        first.spaceBefore = base.getSpaceBefore(params);
        final Line last = lines.get(lines.size() - 1);
        last.last = true;
        last.spaceAfter = base.getSpaceAfter(params);
        return lines;
    }

    /**
     * Loads and scales each image once per path: it is shrunk, never enlarged, to fit the box
     * width and 90% of the box height, keeping its proportions, with at least one pixel each way.
     * Example: 2000x1000 in a 1000x1800 box scales by 0.5 to 1000x500. An image that fails to load
     * gives null.
     */
    private Bitmap image(TextStorage.ImageElement item) {
        Bitmap bitmap = images.get(item.path);
        if (bitmap == null) {
            final FileImage image = item.loadImage(widget.getContext());
            if (image == null) {
                return null;
            }
            final float scale = Math.min(1f, Math.min((float) box.width() / image.bitmap.getWidth(),
                    box.height() * 0.9f / image.bitmap.getHeight()));
            bitmap = Bitmap.createScaledBitmap(image.bitmap, Math.max(1, Math.round(image.bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(image.bitmap.getHeight() * scale)), true);
            images.put(item.path, bitmap);
        }
        return bitmap;
    }

    /** Fills lines with the words of a paragraph, keeping the words between two spaces together. */
    private final class LineBuilder {
        /**
         * Words collect in chunk and move onto the line only at a space (flush), so a run without
         * spaces stays together. line is the line being filled, finished lines go to lines, and
         * space is the width still to be put before the next chunk.
         */
        final int paragraph, left, avail, lastWord;
        final Alignment alignment;
        final int indent;
        final List<Line> lines = new ArrayList<>();
        final List<LayoutElement> chunk = new ArrayList<>();
        Line line;
        int chunkWidth;
        float space;

        LineBuilder(int paragraph, StyleContext base, int left, int avail, int lastWord) {
            this.paragraph = paragraph;
            this.left = left;
            this.avail = avail;
            this.lastWord = lastWord;
            alignment = base.getAlignment();
            // Only the first line is indented, by at most half the width. Example: width 900 with
            // an indent of 600 gets 450.
            indent = Math.min(avail / 2, base.getFirstLineIndent(params));
            line = new Line(start(0, 0), left + indent, avail - indent);
        }

        TextPosition start(int word, int character) {
            return new TextPosition(index, paragraph, word, character, word >= lastWord);
        }

        void add(LayoutElement element, int word, int character) {
            element.paragraph = paragraph;
            element.word = word;
            element.character = character;
            // The width is the measured text or the bitmap's width; x is set only when the element
            // is placed.
            final int width = element instanceof WordElement
                    ? Math.round(((WordElement) element).paint.measureText(((WordElement) element).text))
                    : ((ImageElement) element).bitmap.getWidth();
            element.rect.set(0, 0, width, 0);
            chunk.add(element);
            chunkWidth += width;
        }

        void space(float width) {
            flush();
            // A space at the start of a line is dropped: it is kept only when the line already
            // holds elements.
            if (!line.elements.isEmpty()) {
                space = width;
            }
        }

        /** Puts the words gathered since the last space on the line, or on a new one. */
        void flush() {
            if (chunk.isEmpty()) {
                return;
            }
            // A chunk that does not fit on a non-empty line after the space moves whole to a new
            // line; otherwise the space is added and its index is recorded as a gap for
            // justifying. Example: width 420 with space 12 and a chunk of 80 gives 512, which
            // breaks a line of 500.
            if (!line.elements.isEmpty() && line.width + space + chunkWidth > line.avail) {
                finishLine(true);
                line = new Line(start(chunk.get(0).word, chunk.get(0).character), left, avail);
            } else if (!line.elements.isEmpty()) {
                line.width += Math.round(space);
                line.gaps.add(line.elements.size());
            }
            for (LayoutElement element : chunk) {
                int width = element.rect.width();
                // Inside the chunk, elements still wrap one by one when the chunk is wider than a
                // whole line.
                if (line.width + width > line.avail && !line.elements.isEmpty()) {
                    finishLine(true);
                    line = new Line(start(element.word, element.character), left, avail);
                }
                // A word wider than a whole line is cut between characters until the rest fits. A
                // single character is placed even when it is too wide, which ends the loop.
                while (width > line.avail && element instanceof WordElement && ((WordElement) element).text.length() > 1) {
                    element = split((WordElement) element);
                    width = element.rect.width();
                }
                element.rect.offsetTo(line.left + line.width, 0);
                line.elements.add(element);
                line.width += width;
            }
            chunk.clear();
            chunkWidth = 0;
            space = 0;
        }

        /** Puts as much of the word as fits on the line, and gives the rest. */
        LayoutElement split(WordElement word) {
            // Takes the longest head of at least one character, and at most all but one, that fits
            // in the room left. The head ends the line, and the tail starts the next. Example:
            // "abcdef" with room for three characters places "abc" and gives back "def" at
            // character offset 3.
            int n = word.text.length() - 1;
            while (n > 1 && word.paint.measureText(word.text, 0, n) > line.avail - line.width) {
                n--;
            }
            final WordElement head = new WordElement(word.text.substring(0, n), word.paint);
            final WordElement tail = new WordElement(word.text.substring(n), word.paint);
            for (WordElement part : new WordElement[]{head, tail}) {
                part.paragraph = paragraph;
                part.word = word.word;
                part.baseline = word.baseline;
                part.link = word.link;
                part.linkKind = word.linkKind;
            }
            head.character = word.character;
            tail.character = word.character + n;
            head.rect.set(0, 0, Math.round(word.paint.measureText(head.text)), 0);
            tail.rect.set(0, 0, Math.round(word.paint.measureText(tail.text)), 0);
            head.rect.offsetTo(line.left + line.width, 0);
            line.elements.add(head);
            line.width += head.rect.width();
            finishLine(true);
            line = new Line(start(tail.word, tail.character), left, avail);
            return tail;
        }

        /** Ends the line (a line break, an empty line); the next starts at element next. */
        void newLine(int next) {
            flush();
            // An open line with no elements and no height is not finished but reopened at next,
            // keeping its indent, so repeated breaks add no empty lines.
            if (!line.elements.isEmpty() || line.height() > 0) {
                finishLine(false);
                line = new Line(start(next, 0), left, avail);
            } else {
                line = new Line(start(next, 0), line.left, line.avail);
            }
        }

        /**
         * Gives the empty open line the paint's height, so the following newLine finishes it as a
         * blank line.
         */
        void emptyLine(Paint paint) {
            metrics(line, paint, 0);
        }

        /**
         * Shifts the elements for right or centre alignment. For a justified paragraph with
         * justify true, it spreads the free width over the gaps: with 30 free and three gaps,
         * elements after the gaps move by 10, 20 and 30. It then sets the ascent and descent from
         * the line's words and images. Lines ended by a break or by the paragraph's end pass false
         * and stay unjustified.
         */
        void finishLine(boolean justify) {
            int shift = 0;
            final int free = line.avail - line.width;
            if (alignment == Alignment.RIGHT) {
                shift = free;
            } else if (alignment == Alignment.CENTER) {
                shift = free / 2;
            }
            int gap = 0;
            for (int i = 0; i < line.elements.size(); i++) {
                if (justify && alignment == Alignment.JUSTIFY && !line.gaps.isEmpty() && line.gaps.contains(i)) {
                    gap++;
                    shift = free * gap / line.gaps.size();
                }
                final LayoutElement element = line.elements.get(i);
                element.rect.offset(shift, 0);
                if (element instanceof WordElement) {
                    // The negated baseline is the word's shift, so a raised word makes the line
                    // taller above and a lowered one makes it taller below.
                    metrics(line, ((WordElement) element).paint, -((WordElement) element).baseline);
                } else {
                    // An image raises the ascent to its full height, standing on the baseline.
                    line.ascent = Math.max(line.ascent, ((ImageElement) element).bitmap.getHeight());
                }
            }
            lines.add(line);
        }

        /** Makes the line tall enough for text of that paint, raised by rise. */
        void metrics(Line line, Paint paint, int rise) {
            // The line height is the text size times lineSpacing / 10, and the part beyond the
            // font's own height is split evenly above and below. Example: size 40 with lineSpacing
            // 12 gives 48, and a font height of 46 leaves a leading of 1.
            final Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            final int height = Math.round(paint.getTextSize() * lineSpacing / 10f);
            final int leading = Math.max(0, height - (fm.descent - fm.ascent)) / 2;
            line.ascent = Math.max(line.ascent, -fm.ascent + leading + Math.max(0, rise));
            line.descent = Math.max(line.descent, fm.descent + leading + Math.max(0, -rise));
        }

        /**
         * Flushes the last chunk and finishes the open line if it holds anything. A paragraph that
         * made no line at all gets one with the base paint's height.
         */
        List<Line> finish(Paint paint) {
            flush();
            if (!line.elements.isEmpty() || lines.isEmpty()) {
                if (line.elements.isEmpty()) {
                    metrics(line, paint, 0);
                }
                finishLine(false);
            }
            return lines;
        }
    }

    /** The page holding the position: the last one starting at or before it. */
    private int findPage(Position position) {
        // Binary search for the last start not after the position. mid rounds up so that low
        // always moves forward, and a position before every start gives 0. Example: starts at
        // paragraphs 0, 5 and 9 with a position in 7 give page 1.
        int low = 0;
        int high = starts.size() - 1;
        while (low < high) {
            final int mid = (low + high + 1) / 2;
            if (starts.get(mid).compareTo(position) <= 0) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

    // Pages.

    private int pageOf(PageKind kind) {
        // Can fall outside the layout; the callers check the range.
        return page + (kind == PageKind.next ? 1 : kind == PageKind.previous ? -1 : 0);
    }

    public synchronized boolean isAvailable(PageKind kind) {
        final int n = pageOf(kind);
        return ensureLayout() && n >= 0 && n < starts.size();
    }

    public synchronized boolean checkStart() {
        return ensureLayout() && page > 0;
    }

    public synchronized boolean checkEnd() {
        return ensureLayout() && page < starts.size() - 1;
    }

    public synchronized boolean nextPage() {
        if (!checkEnd()) {
            return false;
        }
        // The position follows the page start, so a later relayout finds this page again.
        position = starts.get(++page);
        return true;
    }

    public synchronized boolean previousPage() {
        if (!checkStart()) {
            return false;
        }
        position = starts.get(--page);
        return true;
    }

    /** Shows the neighbour page that was turned to. */
    public synchronized void applyKind(PageKind kind) {
        if (kind == PageKind.next) {
            nextPage();
        } else if (kind == PageKind.previous) {
            previousPage();
        }
    }

    /** Shows page n (0-based); false when there is no such page. */
    public synchronized boolean gotoPage(int n) {
        if (!ensureLayout() || n < 0 || n >= starts.size()) {
            return false;
        }
        page = n;
        position = starts.get(n);
        return true;
    }

    /** Lays out the page of that kind ahead of painting it. */
    public synchronized void setKind(PageKind kind) {
        if (ensureLayout() && isAvailable(kind)) {
            build(pageOf(kind));
        }
    }

    public synchronized void setPosition(Position position) {
        if (position != null) {
            this.position = new FixedPosition(position);
            // Without a layout, the page is found when ensureLayout next paginates.
            if (starts != null) {
                page = findPage(position);
            }
        }
    }

    public void setParagraph(int paragraph, int word, int character) {
        setPosition(new FixedPosition(paragraph, word, character));
    }

    /** Moves to the position and gives the start of the page shown before, or null with no model. */
    public synchronized TextPosition applyPosition(Position position) {
        final TextPosition before = getPosition();
        if (before != null) {
            setPosition(position);
        }
        return before;
    }

    /** The start of the page shown; null with no model. */
    public synchronized TextPosition getPosition() {
        if (index == null) {
            return null;
        }
        // Without a usable layout, the kept position is given with its flag false.
        return ensureLayout() ? starts.get(page)
                : new TextPosition(index, position.getParagraph(), position.getWord(), position.getCharacter(), false);
    }

    /** Where the page shown ends: the next page's start, or the end of the model. */
    public synchronized TextPosition getEndPosition() {
        if (index == null) {
            return null;
        }
        // On the last page, or without a layout, the end lies just past the last paragraph.
        return ensureLayout() && page + 1 < starts.size() ? starts.get(page + 1) : position(index.size, 0, 0);
    }

    /** The page number (1-based) where the paragraph starts, or where it ends. */
    public synchronized int findPosition(int paragraph, boolean start) {
        if (!ensureLayout()) {
            return 0;
        }
        // For the end, the start of the next paragraph is looked up; when that begins a page, the
        // paragraph ends on the page before. Example: with page index 4 starting exactly at
        // paragraph 9, paragraph 8 ends on page 4 (1-based).
        final Position next = new FixedPosition(start ? paragraph : paragraph + 1, 0, 0);
        int n = findPage(next);
        if (!start && n > 0 && starts.get(n).compareTo(next) == 0) {
            n--;
        }
        return n + 1;
    }

    /** The page shown (1-based) and the page count, laying the model out first when asked. */
    public synchronized PageViewState getViewState(boolean layout) {
        // With layout false, only an existing layout is reported.
        if ((layout && !ensureLayout()) || starts == null) {
            return new PageViewState(0, 0);
        }
        return new PageViewState(page + 1, starts.size());
    }

    public synchronized int getHeight(PageKind kind) {
        return layoutHeight;
    }

    /**
     * Treats the pages as stacked one under another, each layoutHeight tall; a negative page
     * counts as 0.
     */
    public synchronized int getOffset(PageKind kind) {
        return Math.max(0, pageOf(kind)) * layoutHeight;
    }

    public synchronized int getTotalHeight() {
        return ensureLayout() ? starts.size() * layoutHeight : 0;
    }

    /** Shows the page at that offset of the pages stacked one under another. */
    public synchronized void setOffset(int offset) {
        if (ensureLayout() && layoutHeight > 0) {
            // Example: height 2000 and offset 4500 show page index 2, with the index clamped to
            // the pages that exist.
            gotoPage(Math.min(starts.size() - 1, Math.max(0, offset / layoutHeight)));
        }
    }

    public synchronized boolean isReady() {
        return ensureLayout();
    }

    /** Turns at most maxPages pages, pages at a time, while a selection is dragged past an edge. */
    public synchronized void scroll(boolean forward, int maxPages, int pages) {
        // Stops early when the first or last page is reached.
        for (int i = 0; i < Math.min(maxPages, pages); i++) {
            if (forward ? !nextPage() : !previousPage()) {
                break;
            }
        }
    }

    public synchronized void finishScroll() {
        // The drag point last noted now maps to a word on the new page.
        updateSelection();
    }

    // Painting.

    public synchronized String getPageKey(PageKind kind) {
        if (!isAvailable(kind)) {
            return null;
        }
        // The key changes with the model, page, version and size, so a picture kept under an older
        // key is not used again after any of them changes.
        return index.modelId + ":" + pageOf(kind) + ":" + version + ":" + layoutWidth + "x" + layoutHeight;
    }

    /** Paints the page of that kind; gives its key, or null when there is no such page. */
    public synchronized String paint(Canvas canvas, PageKind kind, PaintContext context) {
        // Draws the background, the bookmark highlights, the selection, and then the text, so the
        // highlights lie under the words. Each bookmark's boxes are also added to the context's
        // page cache.
        final String key = getPageKey(kind);
        if (key == null) {
            return null;
        }
        final Page shown = build(pageOf(kind));
        canvas.drawColor((int) context.profile.backgroundColor.getValue() | 0xFF000000);
        List<Rect> selected = Collections.emptyList();
        for (Object element : elements) {
            if (element instanceof BookmarkElement) {
                final BookmarkElement bookmark = (BookmarkElement) element;
                // Only bookmarks already attached to a range are drawn.
                if (bookmark.bookmark.getElement() != null) {
                    final List<Rect> rects = rects(shown, bookmark.bookmark.getElement().start, bookmark.bookmark.getElement().end);
                    context.pageCache.bookmarkRects.addAll(rects);
                    highlight(canvas, rects, bookmark.info != null ? (int) bookmark.info.backgroundColor : 0);
                }
            } else if (element instanceof SelectionElement) {
                final SelectionElement selection = (SelectionElement) element;
                // Only the boxes of the last selection element are kept for the handles.
                selected = rects(shown, selection.start, selection.end);
                highlight(canvas, selected, (int) context.profile.selectionColor.getValue());
            }
        }
        for (Line line : shown.lines) {
            for (LayoutElement element : line.elements) {
                if (element instanceof WordElement) {
                    final WordElement word = (WordElement) element;
                    canvas.drawText(word.text, word.rect.left, word.baseline, word.paint);
                } else {
                    canvas.drawBitmap(((ImageElement) element).bitmap, element.rect.left, element.rect.top, null);
                }
            }
        }
        if (!selected.isEmpty()) {
            // The selection's handles: at the start of its first word and the end of its last.
            final Rect first = selected.get(0);
            final Rect last = selected.get(selected.size() - 1);
            widget.drawTapArea(canvas, new Point(first.left, first.centerY()), true);
            widget.drawTapArea(canvas, new Point(last.right, last.centerY()), false);
        }
        return key;
    }

    public void paintDirect(Canvas canvas, PageKind kind) {
        paint(canvas, kind, widget.createPaintContext());
    }

    /**
     * Fills the boxes as one region in the colour with its alpha replaced by 0x80, about half
     * opacity.
     */
    private void highlight(Canvas canvas, List<Rect> rects, int color) {
        if (!rects.isEmpty()) {
            new RectRegion(rects).draw(canvas, new RegionPainter(widget.getContext(),
                    new RegionPainter.Config(layoutWidth, layoutHeight, layoutWidth, layoutHeight, 0, 0), (color & 0xFFFFFF) | 0x80000000), 2);
        }
    }

    /** The boxes of the words of the page from start to end, both included. */
    private static List<Rect> rects(Page page, Position start, Position end) {
        // The comparison goes by paragraph and word only, so every piece of a split word counts,
        // along with any element of the first or last word. The boxes are copies, in page order.
        final List<Rect> rects = new ArrayList<>();
        for (Line line : page.lines) {
            for (LayoutElement element : line.elements) {
                final Position at = element.getPosition();
                if (at.compareByParagraphAndWord(start) >= 0 && at.compareByParagraphAndWord(end) <= 0) {
                    rects.add(new Rect(element.rect));
                }
            }
        }
        return rects;
    }

    // Elements and hits.

    public synchronized void addElement(Object element) {
        // Every change to the elements bumps version, so the page's key changes with it.
        elements.add(element);
        version++;
    }

    public synchronized boolean removeElements(Class<?> type) {
        final boolean removed = elements.removeIf(type::isInstance);
        if (removed) {
            version++;
        }
        return removed;
    }

    /**
     * Searches only the page shown, in line order; the first element whose box holds the point and
     * passes the filter wins.
     */
    public synchronized TextHit findElement(int x, int y, Predicate<LayoutElement> filter) {
        if (!ensureLayout()) {
            return null;
        }
        for (Line line : build(page).lines) {
            for (LayoutElement element : line.elements) {
                if (element.rect.contains(x, y) && filter.test(element)) {
                    return new TextHit(element);
                }
            }
        }
        return null;
    }

    /** The word or image at the point; a bookmark's highlight when a word of it (not a link) is there. */
    public synchronized TextHit elementAt(int x, int y) {
        final TextHit hit = findElement(x, y, element -> true);
        // Only a plain word is swapped for a bookmark; a word inside a link is given as it is.
        if (hit != null && hit.element instanceof WordElement && ((WordElement) hit.element).link == null) {
            final Position at = hit.element.getPosition();
            for (Object element : elements) {
                if (element instanceof BookmarkElement && ((BookmarkElement) element).bookmark.getElement() != null
                        && at.compareTo(((BookmarkElement) element).bookmark.getElement().start) >= 0
                        && at.compareTo(((BookmarkElement) element).bookmark.getElement().end) <= 0) {
                    return new TextHit(new BookmarkLayoutElement(((BookmarkElement) element).bookmark));
                }
            }
        }
        return hit;
    }

    public synchronized PageArea areaAt(int x, int y) {
        // Points on the box's top or bottom edge count as text.
        return y < box.top ? PageArea.top : y > box.bottom ? PageArea.bottom : PageArea.text;
    }

    // Selection.

    private SelectionElement selection() {
        // Gives the first selection element; regionAt and findText remove any other before adding
        // theirs, so there is one at most.
        for (Object element : elements) {
            if (element instanceof SelectionElement) {
                return (SelectionElement) element;
            }
        }
        return null;
    }

    public synchronized SelectedText getSelection() {
        final SelectionElement selection = selection();
        if (selection == null) {
            return null;
        }
        // The text covers the whole range in the model, not only the page shown.
        return new SelectedText(selection.start, selection.end, text(index, selection.start, selection.end, Integer.MAX_VALUE).text, getSelectedRegion());
    }

    /** The selection's region on the page shown (empty when it is on another page), or null. */
    public synchronized Region getSelectedRegion() {
        final SelectionElement selection = selection();
        if (selection == null) {
            return null;
        }
        return new RectRegion(ensureLayout() ? rects(build(page), selection.start, selection.end) : Collections.emptyList());
    }

    public synchronized void clearSelection() {
        removeElements(SelectionElement.class);
    }

    public synchronized boolean canSelectAt(int x, int y) {
        return findElement(x, y, TextHit.typesOf(WordElement.class)) != null;
    }

    /** Selects the word at the point; gives the selection's region, or null with no word there. */
    public synchronized Region regionAt(int x, int y) {
        final TextHit hit = findElement(x, y, TextHit.typesOf(WordElement.class));
        if (hit == null) {
            return null;
        }
        // The new selection covers the hit word, and later drags move its end.
        removeElements(SelectionElement.class);
        addElement(new SelectionElement(this, hit.element));
        pointerX = x;
        pointerY = y;
        movingStart = false;
        return getSelectedRegion();
    }

    /**
     * Takes hold of the selection for a drag: its start when the point is within the radius of the
     * start's word, its end otherwise. Null with no selection.
     */
    public synchronized Region regionNear(int x, int y, float squaredRadius) {
        final SelectionElement selection = selection();
        if (selection == null || !ensureLayout()) {
            return null;
        }
        final List<Rect> first = rects(build(page), selection.start, selection.start);
        // Moves the start when the point is within the radius of the start word's first box on
        // this page and either lies on that box or the selection spans more than one word;
        // otherwise the end moves.
        movingStart = !first.isEmpty() && squared(first.get(0), x, y) <= squaredRadius
                && (first.get(0).contains(x, y) || selection.start.compareTo(selection.end) != 0);
        return getSelectedRegion();
    }

    private static float squared(Rect rect, int x, int y) {
        // Squared distance from the point to the nearest edge of the box, 0 inside it. Example: a
        // point 3 left of the box and 4 above it gives 25.
        final int dx = Math.max(0, Math.max(rect.left - x, x - rect.right));
        final int dy = Math.max(0, Math.max(rect.top - y, y - rect.bottom));
        return dx * dx + dy * dy;
    }

    /** Notes where the drag is, and gives where the page should scroll for it. */
    public synchronized ScrollDirection directionFor(Region region, int x, int y) {
        pointerX = x;
        pointerY = y;
        return directionTo(x, y);
    }

    public synchronized ScrollDirection directionTo(int x, int y) {
        // Scrolls forward below the text box and back above it, each only when a page lies that
        // way.
        if (y > box.bottom && checkEnd()) {
            return ScrollDirection.forward;
        }
        return y < box.top && checkStart() ? ScrollDirection.back : ScrollDirection.none;
    }

    public synchronized boolean updateSelection() {
        return movingStart ? updateSelectionStart() : updateSelectionEnd();
    }

    /** Moves the selection's start to the word nearest the drag; the ends swap when they cross. */
    public synchronized boolean updateSelectionStart() {
        return moveSelection(true);
    }

    public synchronized boolean updateSelectionEnd() {
        return moveSelection(false);
    }

    /**
     * Moves one end to the word nearest the last drag point on the shown page. When the ends
     * cross, they swap and the other end becomes the moving one, so the drag goes on from the same
     * side. Gives false when nothing changes.
     */
    private boolean moveSelection(boolean start) {
        final SelectionElement selection = selection();
        final LayoutElement nearest = nearestWord(pointerX, pointerY);
        if (selection == null || nearest == null) {
            return false;
        }
        final Position at = nearest.getPosition();
        // The same word as before brings no change, so version stays as it is.
        if (at.equals(start ? selection.start : selection.end)) {
            return false;
        }
        if (start) {
            selection.start = at;
        } else {
            selection.end = at;
        }
        if (selection.start.compareTo(selection.end) > 0) {
            final Position swap = selection.start;
            selection.start = selection.end;
            selection.end = swap;
            movingStart = !start;
        }
        version++;
        return true;
    }

    private LayoutElement nearestWord(int x, int y) {
        if (!ensureLayout()) {
            return null;
        }
        LayoutElement nearest = null;
        float best = Float.MAX_VALUE;
        for (Line line : build(page).lines) {
            for (LayoutElement element : line.elements) {
                final float d = squared(element.rect, x, y);
                // Only words count, and a tie keeps the first in page order.
                if (element instanceof WordElement && d < best) {
                    best = d;
                    nearest = element;
                }
            }
        }
        return nearest;
    }

    // Text.

    /**
     * Finds the text from the place shown on (then from the start), selects it and shows its
     * page. Gives that page's number (1-based), or -1 when the text is not in the model.
     */
    public synchronized int findText(String text) {
        if (index == null || text == null || text.isEmpty()) {
            return -1;
        }
        final List<SearchMatch> matches = index.search(text, true);
        if (matches.isEmpty()) {
            return -1;
        }
        // Keeps the first match in the list unless it lies before the page shown and a later match
        // in the list does not; so, walking the list, the first match at or after the page start
        // wins, else the first one.
        final TextPosition from = getPosition();
        Position[] found = null;
        for (SearchMatch match : matches) {
            final Position[] range = range(match);
            if (found == null || (range[0].compareTo(from) >= 0 && found[0].compareTo(from) < 0)) {
                found = range;
            }
        }
        removeElements(SelectionElement.class);
        final SelectionElement selection = new SelectionElement(this, null);
        selection.start = found[0];
        selection.end = found[1];
        addElement(selection);
        // setPosition shows the match's page, and the widget is then repainted.
        setPosition(found[0]);
        widget.repaint();
        return ensureLayout() ? page + 1 : -1;
    }

    /** The first and last words of a match. */
    private Position[] range(SearchMatch match) {
        // Picks the first and last word elements whose character spans, from number to number plus
        // length, overlap the match's span in its paragraph. Example: words at 0 ("the") and 4
        // ("cat") with a match at offset 2 of length 4 give both. With no overlapping word, the
        // paragraph's start is given twice.
        final List<ParagraphElement> items = index.readParagraphs(match.paragraph);
        Position first = null;
        Position last = null;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof TextStorage.TextElement) {
                final TextStorage.TextElement word = (TextStorage.TextElement) items.get(i);
                if (word.number + word.text.length() > match.offset && word.number < match.offset + match.length) {
                    last = new FixedPosition(match.paragraph, i, 0);
                    if (first == null) {
                        first = last;
                    }
                }
            }
        }
        return first != null ? new Position[]{first, last} : new Position[]{new FixedPosition(match.paragraph, 0, 0), new FixedPosition(match.paragraph, 0, 0)};
    }

    /**
     * The text of a model from start to end (its element included; null for no end), of at most
     * maxWords words: words as they stand, a space for each space, a line break between paragraphs.
     * Gives it with the range it covers.
     */
    public static SelectedText text(TextStorage.BookIndex index, Position start, Position end, int maxWords) {
        // Walks the paragraphs from start and stops at the first element past end or after
        // maxWords words. The range it gives ends at the last word taken.
        final StringBuilder text = new StringBuilder();
        Position last = start;
        int words = 0;
        for (int p = start.getParagraph(); index != null && p < index.size && words < maxWords; p++) {
            final List<ParagraphElement> items = index.readParagraphs(p);
            if (p > start.getParagraph()) {
                text.append('\n');
            }
            for (int i = p == start.getParagraph() ? start.getWord() : 0; i < items.size() && words < maxWords; i++) {
                final FixedPosition at = new FixedPosition(p, i, 0);
                if (end != null && at.compareByParagraphAndWord(end) > 0) {
                    // Past the end, the text so far is given, trimmed of spaces and line breaks at
                    // both ends.
                    return new SelectedText(start, last, text.toString().trim(), null);
                }
                final int type = items.get(i).getType();
                if (type == 0) {
                    final String word = ((TextStorage.TextElement) items.get(i)).text;
                    // Example: a start at character 2 of "reading" adds "ading"; a character past
                    // the word's length adds nothing.
                    text.append(at.compareByParagraphAndWord(start) == 0 ? word.substring(Math.min(word.length(), start.getCharacter())) : word);
                    words++;
                    last = at;
                } else if (type == 13 || type == 14) {
                    text.append(' ');
                }
            }
        }
        return new SelectedText(start, last, text.toString().trim(), null);
    }
}
