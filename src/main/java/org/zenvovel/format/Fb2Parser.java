/*
 * Streams an FB2 document through an XmlPullParser, sending start tags, end tags and text to
 * start, end and characters, which keep all parsing state in fields. Title-info fields and
 * binaries collect their text in chars. Inside a body, blocks, inline and sections are stacks that
 * mirror the open elements, so each end tag pops what its start tag pushed. Paragraphs go to the
 * current model, the first body's being the main one. The titles of main-text sections collect
 * their text in tocTitle and become table-of-contents entries when the title ends.
 */
package org.zenvovel.format;

import android.util.Base64;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;

import app.book.Author;
import app.common.json.Json;
import app.reader.textcache.model.BookText;
import app.reader.textcache.model.ElementSequence;
import app.textcache.TextStorage.BoundaryMark;
import app.textcache.TextStorage.ImageElement;
import app.textcache.TextStorage.ParagraphElement;
import app.textcache.TextStorage.StyledText;
import reader.core.pages.PageNumber;

import static app.reader.textcache.model.ElementSequence.*;

/**
 * FictionBook 2 (.fb2, .xml, or a .fb2.zip holding one). The title-info gives title, authors and
 * language; the first body is the main text and each further body (the notes) a model named after
 * it; titled sections of the main text make the table of contents; each id labels its paragraph;
 * binaries are written to the image folder, where the images' descriptors point.
 */
public final class Fb2Parser extends FormatParser {
    private BookText text;
    private XmlPullParser xml;
    /** Open blocks' kinds; the innermost is the kind of a paragraph started in them. */
    private final ArrayDeque<Byte> blocks = new ArrayDeque<>();
    /** Open inline styles and links, -1 for one that added no mark. */
    private final ArrayDeque<Byte> inline = new ArrayDeque<>();
    /** Open sections' table-of-contents entries, null for a section with no title yet. */
    private final ArrayList<PageNumber> sections = new ArrayList<>();
    /**
     * The paragraph open in the model, or null between paragraphs; text that arrives while it is
     * null is dropped.
     */
    private ElementSequence paragraph;
    /**
     * Bodies started so far; only the first gets a null model name.
     */
    private int bodies;
    private boolean inBody;
    /**
     * While set, every tag goes only to the title-info handling, so nothing in it reaches the body
     * logic.
     */
    private boolean inTitleInfo;
    /**
     * Set by a top-level section and cleared by the next paragraph started, which gets the
     * NEW_SECTION marker.
     */
    private boolean newSection;
    /** The text of the description field or the binary being read. */
    private StringBuilder chars;
    private String binaryId;
    /**
     * Name parts of the author being read, joined with single spaces and reset at the end of each
     * author.
     */
    private final StringBuilder author = new StringBuilder();
    /**
     * Used as the author's name only when no first, middle or last name was given.
     */
    private String nickname;
    /** The text of the section title being read, and its first paragraph. */
    private StringBuilder tocTitle;
    /**
     * The model size when the title started, which is the index its first paragraph will get.
     */
    private int tocIndex;

    @Override
    public void parse(BookText text) throws Exception {
        this.text = text;
        // A file not ending in .zip, such as .fb2 or .xml, is read directly as XML.
        if (!text.book.path.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            try (InputStream in = new FileInputStream(text.book.path)) {
                read(in);
            }
            return;
        }
        try (ZipFile zip = new ZipFile(text.book.path)) {
            // Only the first entry ending in .fb2, in the zip's order, is read; the method returns
            // right after it.
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                final ZipEntry entry = entries.nextElement();
                if (entry.getName().toLowerCase(Locale.ROOT).endsWith(".fb2")) {
                    read(zip.getInputStream(entry));
                    return;
                }
            }
        }
        // Reached only for a zip with no .fb2 entry.
        throw new BookFormatException("No FB2 file in " + text.book.path);
    }

    private void read(InputStream in) throws Exception {
        xml = Xml.newPullParser();
        // A null encoding lets the pull parser take it from the document. The encoding it used is
        // recorded once the whole document is read.
        xml.setInput(in, null);
        for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            if (event == XmlPullParser.START_TAG) {
                start(localName(xml.getName()));
            } else if (event == XmlPullParser.END_TAG) {
                end(localName(xml.getName()));
            } else if (event == XmlPullParser.TEXT) {
                characters(xml.getText());
            }
        }
        text.book.encoding = xml.getInputEncoding();
    }

    private static String localName(String name) {
        // Everything after the first colon, so l:href gives href; a name with no colon is
        // unchanged because indexOf returns -1 and the substring starts at 0.
        return name.substring(name.indexOf(':') + 1);
    }

    private String attribute(String name) {
        // Matching by local name lets l:href and xlink:href both answer for href; the first match
        // wins.
        for (int i = 0; i < xml.getAttributeCount(); i++) {
            if (localName(xml.getAttributeName(i)).equals(name)) {
                return xml.getAttributeValue(i);
            }
        }
        return null;
    }

    private void start(String tag) throws Exception {
        if (inTitleInfo) {
            // Only the listed fields start collecting text; author and other wrappers collect
            // nothing themselves.
            switch (tag) {
                case "book-title": case "lang": case "first-name": case "middle-name": case "last-name": case "nickname":
                    chars = new StringBuilder();
            }
            return;
        }
        if (tag.equals("title-info")) {
            inTitleInfo = true;
        } else if (tag.equals("binary")) {
            binaryId = attribute("id");
            chars = new StringBuilder();
        } else if (tag.equals("body")) {
            final String name = attribute("name");
            // The first body is the main model, with a null name. Each later body gets its own
            // model, named by its name attribute or else notes.
            text.startModel(bodies++ == 0 ? null : name != null ? name : "notes");
            inBody = true;
        }
        // Description, binary and anything else outside a body stop here.
        if (!inBody) {
            return;
        }
        final String id = attribute("id");
        if (id != null) {
            // With a paragraph open, the id labels that paragraph, the last one added; otherwise
            // it labels the next one, whose index is the current size.
            text.addLabel(id, text.model.size() - (paragraph != null ? 1 : 0));
        }
        switch (tag) {
            case "section":
                // A placeholder until the section's title gives it an entry.
                sections.add(null);
                // Only a top-level section sets the flag; nested sections leave it as it is.
                newSection |= sections.size() == 1;
                break;
            case "title":
                // Only a title of a section in the main model, not nested in another block such as
                // an epigraph, goes to the table of contents.
                if (!sections.isEmpty() && blocks.isEmpty() && text.modelId == null) {
                    tocTitle = new StringBuilder();
                    tocIndex = text.model.size();
                }
                // Pushed for every title, so the p elements inside it become TITLE paragraphs.
                blocks.push(TITLE);
                break;
            case "epigraph": blocks.push(EPIGRAPH); break;
            case "cite": blocks.push(CITE); break;
            case "poem": case "stanza": blocks.push(VERSE); break;
            // Cells and verse lines take the kind of the innermost enclosing block, or REGULAR
            // outside any block.
            case "p": case "v": case "td": case "th": startParagraph(block()); break;
            case "subtitle": startParagraph(SUBTITLE); break;
            case "text-author": startParagraph(AUTHOR); break;
            case "date": startParagraph(DATE); break;
            case "empty-line":
                // A paragraph holding only the marker, closed at once so that later text doesn't
                // join it.
                startParagraph(block()).addElement(ParagraphElement.EMPTY_LINE);
                paragraph = null;
                break;
            case "image": image(); break;
            case "emphasis": mark(EMPHASIS); break;
            case "strong": mark(STRONG); break;
            case "strikethrough": mark(STRIKETHROUGH); break;
            case "sub": mark(SUB); break;
            case "sup": mark(SUP); break;
            case "code": mark(CODE); break;
            case "a": link(); break;
        }
    }

    private void end(String tag) throws Exception {
        if (inTitleInfo) {
            // Every end tag in title-info takes and clears chars, so a value comes only from the
            // field that started collecting it.
            final String value = chars != null ? chars.toString().trim() : "";
            chars = null;
            switch (tag) {
                case "title-info": inTitleInfo = false; break;
                case "book-title": text.book.title = value; break;
                case "lang": text.book.language = value; break;
                case "nickname": nickname = value; break;
                case "first-name": case "middle-name": case "last-name":
                    // Parts are joined with one space, with none before the first part and none
                    // for an empty part: first A, empty middle, last B gives A B.
                    author.append(author.length() > 0 && !value.isEmpty() ? " " : "").append(value);
                    break;
                case "author":
                    final String name = author.length() > 0 ? author.toString() : nickname;
                    if (name != null && !name.isEmpty()) {
                        text.book.authors.add(new Author(name));
                    }
                    author.setLength(0);
                    nickname = null;
                    break;
            }
            return;
        }
        if (tag.equals("binary")) {
            if (binaryId != null) {
                // The base64 text is decoded and written to the same file name that image builds
                // its descriptor from, so an image resolves whether its binary comes before or
                // after the body.
                final File file = imageFile(binaryId);
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(Base64.decode(chars.toString(), Base64.DEFAULT));
                }
            }
            chars = null;
        }
        if (!inBody) {
            return;
        }
        switch (tag) {
            case "body": inBody = false; break;
            // Dropping the section's entry means later sections look for parents only among
            // sections still open.
            case "section": sections.remove(sections.size() - 1); break;
            case "title":
                blocks.pop();
                if (tocTitle != null) {
                    // Whitespace runs, including the spaces added between title paragraphs,
                    // collapse to single spaces.
                    addTocEntry(tocTitle.toString().trim().replaceAll("\\s+", " "));
                    tocTitle = null;
                }
                break;
            case "epigraph": case "cite": case "poem": case "stanza": blocks.pop(); break;
            case "p": case "v": case "td": case "th": case "subtitle": case "text-author": case "date":
                paragraph = null;
                break;
            case "emphasis": case "strong": case "strikethrough": case "sub": case "sup": case "code": case "a":
                // Pops the kind pushed by mark or link. A value of -1 means no opening mark was
                // added, so no closing mark is added either.
                final byte kind = inline.pop();
                if (kind >= 0 && paragraph != null) {
                    paragraph.addElement(new BoundaryMark(kind, false));
                }
                break;
        }
    }

    private void characters(String data) {
        // Title-info fields and binaries come first. Text with neither chars nor an open
        // paragraph, such as whitespace between blocks, is dropped.
        if (chars != null) {
            chars.append(data);
        } else if (paragraph != null) {
            paragraph.addText(data);
            if (tocTitle != null) {
                tocTitle.append(data);
            }
        }
    }

    private byte block() {
        return blocks.isEmpty() ? REGULAR : blocks.peek();
    }

    private ElementSequence startParagraph(byte kind) {
        paragraph = text.addParagraph(kind);
        if (newSection) {
            paragraph.addElement(ParagraphElement.NEW_SECTION);
            newSection = false;
        }
        // A title with several paragraphs gets a space between their texts in tocTitle.
        if (tocTitle != null && tocTitle.length() > 0) {
            tocTitle.append(' ');
        }
        return paragraph;
    }

    /** Adds the entry under the nearest enclosing section that has one. */
    private void addTocEntry(String label) {
        if (label.isEmpty()) {
            return;
        }
        PageNumber parent = null;
        // Starts at the second-to-last slot because the last is this title's own section. Untitled
        // sections are passed over, so the entry goes under the nearest titled ancestor, or at the
        // top when there is none.
        for (int i = sections.size() - 2; i >= 0 && parent == null; i--) {
            parent = sections.get(i);
        }
        final PageNumber entry = new PageNumber(label, tocIndex);
        text.toc.add(parent, entry);
        // The section now has an entry, so its nested sections' titles go under it.
        sections.set(sections.size() - 1, entry);
    }

    private void mark(byte kind) {
        if (paragraph != null) {
            paragraph.addElement(new BoundaryMark(kind, true));
        }
        // Pushes -1 when no mark opened, so that end adds no closing mark.
        inline.push(paragraph != null ? kind : -1);
    }

    private void link() {
        final String href = attribute("href");
        if (paragraph == null || href == null) {
            inline.push((byte) -1);
            return;
        }
        final boolean local = href.startsWith("#");
        // A #id link is local: a footnote when its type is note, an internal link otherwise. Any
        // other href is external and kept whole.
        final byte kind = !local ? EXTERNAL_LINK : "note".equals(attribute("type")) ? FOOTNOTE : INTERNAL_LINK;
        // The id is stored without the #, matching the labels that ids make.
        paragraph.addElement(new StyledText((byte) 0, kind, local ? href.substring(1) : href));
        inline.push(kind);
    }

    /** An image in a paragraph stays in it; one between paragraphs is a paragraph of its own, scaled. */
    private void image() {
        final String href = attribute("href");
        // Only references to binaries in the document (#id) are shown; other images are skipped.
        if (href == null || !href.startsWith("#")) {
            return;
        }
        final String descriptor = Json.serialize(Collections.singletonMap("path", imageFile(href.substring(1)).getPath()));
        // Scaled only when it stands as a paragraph of its own.
        final ImageElement image = new ImageElement(descriptor, (short) 0, paragraph == null);
        if (paragraph != null) {
            paragraph.addElement(image);
        } else {
            startParagraph(block()).addElement(image);
            paragraph = null;
        }
    }

    private File imageFile(String id) {
        // Characters other than word characters, dot and hyphen become underscores, so each id
        // makes one file name directly in the image folder. Ids that differ only in such
        // characters share a file.
        return new File(text.imageDir, id.replaceAll("[^\\w.-]", "_"));
    }
}
