/*
 * Walks a jsoup tree, turning text nodes into paragraph text and elements into paragraphs, style
 * marks, links and images. The walk keeps its state in fields: the open paragraph, the kind new
 * paragraphs take, whether whitespace is kept, and the open styles and links. A new paragraph
 * reopens every open style or link and end closes them, so a style that crosses a block gives
 * matching pairs in each paragraph. Subclasses reuse walk and end, and change how ids, links and
 * images are named through label, target and imagePath.
 */
package org.zenvovel.format;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

import app.book.Author;
import app.reader.textcache.model.BookText;
import app.reader.textcache.model.ElementSequence;
import app.textcache.TextStorage.BoundaryMark;
import app.textcache.TextStorage.ParagraphElement;
import app.textcache.TextStorage.StyledText;
import reader.core.pages.PageNumber;

import static app.reader.textcache.model.ElementSequence.*;

/**
 * An HTML book, read with jsoup, and the walk over (X)HTML that the EPUB and MOBI parsers share:
 * block elements make paragraphs (h1-h2 titles, h3-h6 subtitles, blockquote citations), inline
 * ones style marks, links and images; each id labels its paragraph. The encoding is the one the
 * file declares, else the detected one. A plain HTML book's table of contents is its h1-h3.
 */
public class HtmlParser extends FormatParser {
    /**
     * Tags that close the open paragraph before and after their content. Tags in neither set nor
     * in STYLES are walked through as if absent.
     */
    private static final Set<String> BLOCKS = new HashSet<>(Arrays.asList("p", "div", "h1", "h2", "h3", "h4", "h5", "h6",
            "li", "ul", "ol", "dl", "dt", "dd", "blockquote", "pre", "table", "tr", "td", "th", "section", "article",
            "header", "footer", "aside", "nav", "figure", "figcaption", "hr", "address", "center", "main", "body"));
    /**
     * Skipped together with all their content and ids.
     */
    private static final Set<String> SKIPPED = new HashSet<>(Arrays.asList("head", "title", "script", "style", "link", "meta", "guide"));
    private static final Map<String, Byte> STYLES = new HashMap<>();
    /**
     * Captures the encoding name from a charset= or encoding= declaration, with or without quotes.
     */
    private static final Pattern DECLARED = Pattern.compile("(?i)(?:charset|encoding)\\s*=\\s*[\"']?([\\w.:-]+)");

    static {
        for (String tag : new String[]{"em", "i", "cite", "dfn", "var"}) {
            STYLES.put(tag, EMPHASIS);
        }
        for (String tag : new String[]{"strong", "b"}) {
            STYLES.put(tag, STRONG);
        }
        for (String tag : new String[]{"s", "strike", "del"}) {
            STYLES.put(tag, STRIKETHROUGH);
        }
        for (String tag : new String[]{"code", "tt", "kbd", "samp"}) {
            STYLES.put(tag, CODE);
        }
        STYLES.put("sub", SUB);
        STYLES.put("sup", SUP);
    }

    protected BookText text;
    /** h1-h3 make the table of contents; a format that has its own sets this false. */
    protected boolean headingToc = true;
    /** The next paragraph starts a new section (a chapter's first page). */
    protected boolean newSection;
    private ElementSequence paragraph;
    /**
     * The kind new paragraphs get: set by the innermost heading or blockquote and kept by other
     * blocks inside it.
     */
    private byte kind = REGULAR;
    /**
     * Inside a pre, whitespace is kept and newlines become line breaks.
     */
    private boolean pre;
    /** The open paragraph has no text yet or ends with a space. */
    private boolean spaced = true;
    /** The elements that opened the styles and links still open, outermost first. */
    private final ArrayList<ParagraphElement> open = new ArrayList<>();
    /**
     * The last h1, h2 and h3 entries, for heading.
     */
    private final PageNumber[] headings = new PageNumber[3];

    @Override
    public void parse(BookText text) throws Exception {
        this.text = text;
        final File file = new File(text.book.path);
        final byte[] data;
        try (InputStream in = new FileInputStream(file)) {
            data = readAll(in);
        }
        // Only the first 2048 bytes are searched. They are decoded as ISO-8859-1, so every byte
        // becomes one character whatever the real encoding is.
        final Matcher declared = DECLARED.matcher(new String(data, 0, Math.min(data.length, 2048), "ISO-8859-1"));
        text.book.encoding = charset(declared.find() ? declared.group(1) : null, data);
        // The base URI is the file's folder, so absUrl in imagePath turns relative sources into
        // file: URLs.
        final Document document = Jsoup.parse(new ByteArrayInputStream(data), text.book.encoding, file.getParentFile().toURI().toString());
        text.book.title = document.title().isEmpty() ? null : document.title();
        for (Element author : document.select("meta[name=author]")) {
            text.book.authors.add(new Author(author.attr("content")));
        }
        // The lang of the html element, or null when there is none.
        text.book.language = document.selectFirst("html[lang]") != null ? document.selectFirst("html[lang]").attr("lang") : null;
        walk(document.body());
        end();
    }

    /** Adds the paragraphs of a node's content; ends no paragraph open before or after it. */
    protected void walk(Node node) throws Exception {
        for (Node child : node.childNodes()) {
            if (child instanceof TextNode) {
                text(((TextNode) child).getWholeText());
            } else if (child instanceof Element) {
                element((Element) child);
            }
        }
    }

    private void element(Element element) throws Exception {
        final String tag = element.normalName();
        if (SKIPPED.contains(tag)) {
            return;
        }
        // An element's id, and an a element's name, each make a label; a missing one comes back
        // empty and is skipped. With a paragraph open the label points at it, otherwise at the
        // next paragraph.
        for (String id : new String[]{element.id(), tag.equals("a") ? element.attr("name") : ""}) {
            if (!id.isEmpty()) {
                text.addLabel(label(id), text.model.size() - (paragraph != null ? 1 : 0));
            }
        }
        final String target = tag.equals("a") ? target(element) : null;
        final String href = element.attr("href");
        if (tag.equals("br")) {
            // A br with no paragraph open starts one that begins with the break.
            paragraph().addElement(ParagraphElement.LINE_BREAK);
        } else if (tag.equals("img") || tag.equals("image")) {
            final String path = imagePath(element);
            if (path != null) {
                // An image with no text before it in its paragraph counts as standalone and is
                // scaled.
                final boolean alone = paragraph == null || paragraph.getText().trim().isEmpty();
                paragraph().addElement(image(path, alone));
            }
        } else if (tag.equals("mbp:pagebreak")) {
            // An HTML parser may take what follows the unknown tag for its content.
            end();
            // What follows the break gets the NEW_SECTION marker. Content nested in the element is
            // walked without ending a paragraph afterwards.
            newSection = true;
            walk(element);
        } else if (STYLES.containsKey(tag)) {
            inline(new BoundaryMark(STYLES.get(tag), true), element);
        } else if (target != null) {
            // Only links that target maps to a book label get here; one marked as a noteref
            // becomes a footnote.
            final byte link = element.attr("epub:type").equals("noteref") ? FOOTNOTE : INTERNAL_LINK;
            inline(new StyledText((byte) 0, link, target), element);
        } else if (tag.equals("a") && href.matches("[a-zA-Z][\\w+.-]*:.*")) {
            inline(new StyledText((byte) 0, EXTERNAL_LINK, href), element);
        } else if (BLOCKS.contains(tag)) {
            block(element, tag);
        } else {
            walk(element);
        }
    }

    private void block(Element element, String tag) throws Exception {
        // Block elements never share a paragraph with what surrounds them.
        end();
        final byte outer = kind;
        final boolean outerPre = pre;
        // h1 gives level 0 and h6 level 5; any other tag gives -1.
        final int level = tag.matches("h[1-6]") ? tag.charAt(1) - '1' : -1;
        // h1 and h2 make titles, h3 to h6 subtitles, and blockquote a citation. Other blocks keep
        // the enclosing kind, so a p inside a blockquote is CITE.
        kind = level >= 0 ? level < 2 ? TITLE : SUBTITLE : tag.equals("blockquote") ? CITE : kind;
        // Once set, it stays on for every block nested in the pre.
        pre |= tag.equals("pre");
        if (level >= 0 && headingToc) {
            // The entry points at the model size before the walk, which is the heading's first
            // paragraph; heading ignores levels past h3.
            heading(text, headings, level, element.text(), text.model.size());
        }
        walk(element);
        end();
        // Restores the enclosing kind and whitespace mode for the content that follows the block.
        kind = outer;
        pre = outerPre;
    }

    private void inline(ParagraphElement opening, Element element) throws Exception {
        // Added before walking, so paragraphs started inside reopen it.
        open.add(opening);
        if (paragraph != null) {
            paragraph.addElement(opening);
        }
        walk(element);
        open.remove(open.size() - 1);
        // When a block inside has ended the paragraph, it is null here and nothing closes, because
        // end already closed everything that was open.
        if (paragraph != null) {
            paragraph.addElement(new BoundaryMark(kind(opening), false));
        }
    }

    private static byte kind(ParagraphElement opening) {
        return opening instanceof BoundaryMark ? ((BoundaryMark) opening).value : ((StyledText) opening).styleLevel;
    }

    private void text(String data) {
        if (!pre) {
            // Runs of HTML whitespace become one space, and a leading space is dropped at a
            // paragraph's start or after a space, so "a " then " b" give "a b".
            data = data.replaceAll("[ \t\r\n\f]+", " ");
            data = spaced && data.startsWith(" ") ? data.substring(1) : data;
        }
        if (!data.isEmpty()) {
            // Text that collapsed to nothing leaves spaced as it was.
            spaced = data.endsWith(" ");
        }
        // Outside a pre no newlines remain, so there is one piece. In a pre each newline becomes a
        // line break, and the -1 limit keeps trailing empty pieces so a final newline still
        // breaks.
        final String[] lines = data.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                paragraph().addElement(ParagraphElement.LINE_BREAK);
            }
            // Empty pieces add no text and don't start a paragraph.
            if (!lines[i].isEmpty()) {
                paragraph().addText(lines[i]);
            }
        }
    }

    /** The open paragraph, or a new one with the styles and links that are open. */
    private ElementSequence paragraph() {
        if (paragraph == null) {
            paragraph = text.addParagraph(kind);
            if (newSection) {
                paragraph.addElement(ParagraphElement.NEW_SECTION);
                newSection = false;
            }
            // Reopens, outermost first, the styles and links that were open when an earlier
            // paragraph ended.
            for (ParagraphElement opening : open) {
                paragraph.addElement(opening);
            }
        }
        return paragraph;
    }

    /** Closes the open paragraph: its open styles and links, and a space it ends with. */
    protected void end() {
        if (paragraph == null) {
            return;
        }
        // Closes the marks innermost first but leaves the open list as it is, so the next
        // paragraph reopens the same elements.
        for (int i = open.size() - 1; i >= 0; i--) {
            paragraph.addElement(new BoundaryMark(kind(open.get(i)), false));
        }
        // Trailing spaces are cut from the last text value only, so "end " becomes "end".
        for (int i = paragraph.types.size() - 1; i >= 0; i--) {
            if (paragraph.types.get(i) == TEXT) {
                paragraph.values.set(i, ((String) paragraph.values.get(i)).replaceAll(" +$", ""));
                break;
            }
        }
        paragraph = null;
        // A leading space in the next paragraph's text is dropped.
        spaced = true;
    }

    /** The label an id makes. */
    protected String label(String id) {
        return id;
    }

    /** The label a link points to, or null for a link out of the book or none. */
    protected String target(Element link) {
        final String href = link.attr("href");
        // Only a #id link with a non-empty id points into the book; "#" alone and every other href
        // give null.
        return href.startsWith("#") && href.length() > 1 ? href.substring(1) : null;
    }

    /** The file an image shows, or null. */
    protected String imagePath(Element image) throws Exception {
        final String src = image.absUrl("src");
        // Only file: URLs to files that exist are shown, with spaces escaped so URI.create accepts
        // them.
        final File file = src.startsWith("file:") ? new File(java.net.URI.create(src.replace(" ", "%20"))) : null;
        return file != null && file.isFile() ? file.getPath() : null;
    }
}
