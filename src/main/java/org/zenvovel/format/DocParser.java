package org.zenvovel.format;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.model.PicturesTable;
import org.apache.poi.hwpf.usermodel.Bookmark;
import org.apache.poi.hwpf.usermodel.Bookmarks;
import org.apache.poi.hwpf.usermodel.CharacterRun;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.Picture;
import org.apache.poi.hwpf.usermodel.Range;

import app.book.Author;
import app.reader.textcache.model.BookText;
import app.reader.textcache.model.ElementSequence;
import app.textcache.TextStorage.BoundaryMark;
import app.textcache.TextStorage.ParagraphElement;
import app.textcache.TextStorage.StyledText;
import reader.core.pages.PageNumber;

import static app.reader.textcache.model.ElementSequence.*;

/**
 * Word 97-2003 documents, read with POI's HWPF: the summary gives title and author; paragraphs
 * with an outline level (the heading styles) are titles and subtitles and make the table of
 * contents; bold, italic, strike, sub and super runs are style marks; HYPERLINK fields are
 * links, bookmarks labels, pictures images, and a page break starts a new section.
 */
public final class DocParser extends FormatParser {
    private static final Pattern HYPERLINK = Pattern.compile("HYPERLINK\\s+(\\\\l\\s+)?\"([^\"]*)\"");

    /** A field being read: its instruction until the separator, then its result. */
    private static final class Field {
        final StringBuilder instruction = new StringBuilder();
        boolean result;
        byte link = -1;
    }

    private BookText text;
    private ElementSequence paragraph;
    private final List<Byte> open = new ArrayList<>();
    private final ArrayDeque<Field> fields = new ArrayDeque<>();
    private boolean newSection;

    @Override
    public void parse(BookText text) throws Exception {
        this.text = text;
        final HWPFDocument document;
        try (InputStream in = new FileInputStream(text.book.path)) {
            document = new HWPFDocument(in);
        }
        final SummaryInformation summary = document.getSummaryInformation();
        if (summary != null) {
            text.book.title = summary.getTitle() != null && !summary.getTitle().trim().isEmpty() ? summary.getTitle().trim() : null;
            if (summary.getAuthor() != null && !summary.getAuthor().trim().isEmpty()) {
                text.book.authors.add(new Author(summary.getAuthor().trim()));
            }
        }
        final Range range = document.getRange();
        final Bookmarks bookmarks = document.getBookmarks();
        final PicturesTable pictures = document.getPicturesTable();
        final PageNumber[] headings = new PageNumber[9];
        for (int i = 0; i < range.numParagraphs(); i++) {
            final Paragraph source = range.getParagraph(i);
            final int level = source.getLvl();
            paragraph = text.addParagraph(level > 8 ? REGULAR : level == 0 ? TITLE : SUBTITLE);
            if (newSection) {
                paragraph.addElement(ParagraphElement.NEW_SECTION);
                newSection = false;
            }
            for (List<Bookmark> started : bookmarks.getBookmarksStartedBetween(source.getStartOffset(), source.getEndOffset()).values()) {
                for (Bookmark bookmark : started) {
                    text.addLabel(bookmark.getName(), text.model.size() - 1);
                }
            }
            for (int j = 0; j < source.numCharacterRuns(); j++) {
                final CharacterRun run = source.getCharacterRun(j);
                if (pictures.hasPicture(run)) {
                    final Picture picture = pictures.extractPicture(run, true);
                    style(new LinkedHashSet<>());
                    paragraph.addElement(image(keepImage(text, picture.suggestFullFileName(), picture.getContent()), true));
                } else {
                    run(run);
                }
            }
            while (!fields.isEmpty()) {
                endField();
            }
            style(new LinkedHashSet<>());
            if (paragraph.getText().trim().isEmpty() && !paragraph.types.contains(IMAGE)) {
                paragraph.addElement(ParagraphElement.EMPTY_LINE);
            } else if (level <= 8) {
                heading(text, headings, level, paragraph.getText(), text.model.size() - 1);
            }
        }
    }

    private void run(CharacterRun run) {
        final Set<Byte> wanted = new LinkedHashSet<>();
        if (run.isBold()) {
            wanted.add(STRONG);
        }
        if (run.isItalic()) {
            wanted.add(EMPHASIS);
        }
        if (run.isStrikeThrough() || run.isDoubleStrikeThrough()) {
            wanted.add(STRIKETHROUGH);
        }
        if (run.getSubSuperScriptIndex() != 0) {
            wanted.add(run.getSubSuperScriptIndex() == 1 ? SUP : SUB);
        }
        final String data = run.text();
        final StringBuilder chars = new StringBuilder();
        for (int i = 0; i < data.length(); i++) {
            final char c = data.charAt(i);
            if (c == 0x13 || c == 0x14 || c == 0x15 || c == 0x0B || c == 0x0C) {
                flush(chars, wanted);
            }
            if (c == 0x13) {
                fields.push(new Field());
            } else if (c == 0x14 && !fields.isEmpty()) {
                final Field field = fields.peek();
                field.result = true;
                final Matcher link = HYPERLINK.matcher(field.instruction);
                if (link.find()) {
                    style(new LinkedHashSet<>());
                    field.link = link.group(1) != null ? INTERNAL_LINK : EXTERNAL_LINK;
                    paragraph.addElement(new StyledText((byte) 0, field.link, link.group(2)));
                }
            } else if (c == 0x15 && !fields.isEmpty()) {
                endField();
            } else if (!fields.isEmpty() && !fields.peek().result) {
                fields.peek().instruction.append(c);
            } else if (c == 0x0B) {
                paragraph.addElement(ParagraphElement.LINE_BREAK);
            } else if (c == 0x0C) {
                newSection = true;
            } else if (c == '\t') {
                chars.append(' ');
            } else if (c >= ' ') {
                chars.append(c);
            }
        }
        flush(chars, wanted);
    }

    private void flush(StringBuilder chars, Set<Byte> wanted) {
        if (chars.length() > 0) {
            style(wanted);
            paragraph.addText(chars.toString());
            chars.setLength(0);
        }
    }

    private void endField() {
        final Field field = fields.pop();
        if (field.link >= 0) {
            style(new LinkedHashSet<>());
            paragraph.addElement(new BoundaryMark(field.link, false));
        }
    }

    private void style(Set<Byte> wanted) {
        restyle(paragraph, open, wanted);
    }
}
