/*
 * Turns an RTF file into the BookText model by listening to rtfparserkit's events. Each group
 * start saves the current State and gives the group a copy, and each group end restores the saved
 * one, so styles, outline level and destination follow the nesting. Text in the text or
 * field-result destinations goes straight into the open paragraph with its style marks; text in
 * other destinations collects in chars and is handled when its group closes. paragraph, open and
 * linkOpen track the paragraph being built and what is still open in it, and all of it is closed
 * before the paragraph ends.
 */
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

import com.rtfparserkit.parser.IRtfListener;
import com.rtfparserkit.parser.RtfStreamSource;
import com.rtfparserkit.parser.standard.StandardRtfParser;
import com.rtfparserkit.rtf.Command;

import app.book.Author;
import app.reader.textcache.model.BookText;
import app.reader.textcache.model.ElementSequence;
import app.textcache.TextStorage.BoundaryMark;
import app.textcache.TextStorage.ParagraphElement;
import app.textcache.TextStorage.StyledText;
import reader.core.pages.PageNumber;

import static app.reader.textcache.model.ElementSequence.*;

/**
 * RTF, read with rtfparserkit (which decodes the code pages the file declares and \\u
 * characters): \\info gives title and author; each \\par ends a paragraph, an empty one is an
 * empty line; \\outlinelevel paragraphs are headings and make the table of contents; bold,
 * italic, strike, sub and super are style marks; HYPERLINK fields links, \\bkmkstart labels,
 * PNG and JPEG \\pict images. Destinations that hold no text are skipped.
 */
public final class RtfParser extends FormatParser implements IRtfListener {
    /**
     * Group 1 is the \l switch, which marks an internal link; group 2 is the target.
     */
    private static final Pattern HYPERLINK = Pattern.compile("HYPERLINK\\s+(\\\\l\\s+)?\"([^\"]*)\"");

    /** Where a group's text goes. */
    private enum Destination { TEXT, SKIP, INFO, TITLE, AUTHOR, FIELD_INSTRUCTION, FIELD_RESULT, PICTURE, BOOKMARK }

    /** What a group sets, copied into its inner groups. */
    private static final class State implements Cloneable {
        /**
         * copy is shallow, which suffices because every field is a primitive or a String.
         */
        Destination destination = Destination.TEXT;
        boolean bold, italic, strike;
        byte script;
        /** In a picture's group: the picture is PNG or JPEG. */
        boolean blip;
        /**
         * -1 means no outline level, so the paragraph is regular text.
         */
        int outline = -1;
        /** In a field's group: its link kind and target, once its instruction is read. */
        byte linkKind;
        String link;

        State copy() {
            try {
                return (State) clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private BookText text;
    private State state = new State();
    private final ArrayDeque<State> outer = new ArrayDeque<>();
    private ElementSequence paragraph;
    /** The outline level of the open paragraph, -1 for text. */
    private int level;
    /**
     * The style marks open in the current paragraph, passed to restyle along with the ones wanted.
     */
    private final List<Byte> open = new ArrayList<>();
    /**
     * The kind of the link open in the paragraph, -1 when none is open.
     */
    private byte linkOpen = -1;
    /**
     * Text of the destination being collected; cleared when a destination starts and when its
     * group ends.
     */
    private final StringBuilder chars = new StringBuilder();
    /**
     * One slot per outline level, 0 to 8, handed to heading.
     */
    private final PageNumber[] headings = new PageNumber[9];

    @Override
    public void parse(BookText text) throws Exception {
        this.text = text;
        try (InputStream in = new FileInputStream(text.book.path)) {
            new StandardRtfParser().parse(new RtfStreamSource(in), this);
        }
        // false, so a document that ends without a \par adds no empty line.
        endParagraph(false);
    }

    @Override
    public void processGroupStart() {
        outer.push(state);
        state = state.copy();
    }

    @Override
    public void processGroupEnd() {
        final State inner = state;
        // An unmatched closing brace keeps the current state.
        state = outer.isEmpty() ? inner : outer.pop();
        // A group that kept its parent's destination started none, so its text belongs to the
        // parent; a skipped group's text was never kept.
        if (inner.destination == state.destination || inner.destination == Destination.SKIP) {
            return;
        }
        final String value = chars.toString().trim();
        switch (inner.destination) {
            case TITLE: text.book.title = value; break;
            case AUTHOR:
                if (!value.isEmpty()) {
                    text.book.authors.add(new Author(value));
                }
                break;
            // Points at the open paragraph, or at the next index when none is open.
            case BOOKMARK: text.addLabel(value, text.model.size() - (paragraph != null ? 1 : 0)); break;
            case FIELD_INSTRUCTION:
                final Matcher link = HYPERLINK.matcher(value);
                if (link.find()) {
                    // Set on the field's group, which the sibling \fldrslt group copies when it
                    // starts, so that group's text becomes the link.
                    state.linkKind = link.group(1) != null ? INTERNAL_LINK : EXTERNAL_LINK;
                    state.link = link.group(2);
                }
                break;
            case FIELD_RESULT: closeLink(); break;
            case PICTURE: picture(inner, value); break;
        }
        chars.setLength(0);
    }

    @Override
    public void processCommand(Command command, int parameter, boolean hasParameter, boolean optional) {
        // \b and \b1 turn a style on, \b0 turns it off.
        final boolean on = !hasParameter || parameter != 0;
        switch (command) {
            case fonttbl: case colortbl: case stylesheet: case listtable: case listoverridetable: case header: case headerl:
            case headerr: case headerf: case footer: case footerl: case footerr: case footerf: case footnote: case listtext:
            case pntext: case nonshppict: case xe: case tc: case rsidtbl: case generator:
                // These hold tables, headers, footers, notes and list numbers rather than body
                // text; SKIP carries on into every inner group.
                destination(Destination.SKIP);
                break;
            case info: destination(Destination.INFO); break;
            case title: destination(state.destination == Destination.INFO ? Destination.TITLE : Destination.SKIP); break;
            case author: destination(state.destination == Destination.INFO ? Destination.AUTHOR : Destination.SKIP); break;
            case fldinst: destination(Destination.FIELD_INSTRUCTION); break;
            case fldrslt: destination(Destination.FIELD_RESULT); break;
            case pict: destination(Destination.PICTURE); break;
            // \shppict's group is read so that its \pict is shown, while its alternative
            // \nonshppict is skipped above.
            case shppict: break;
            case bkmkstart: destination(Destination.BOOKMARK); break;
            case pngblip: case jpegblip: state.blip = true; break;
            case b: state.bold = on; break;
            case i: state.italic = on; break;
            case strike: state.strike = on; break;
            case sub: state.script = SUB; break;
            case supercmd: state.script = SUP; break;
            case nosupersub: state.script = 0; break;
            case plain: state.bold = state.italic = state.strike = false; state.script = 0; break;
            // \pard resets paragraph properties, so the outline level returns to regular text.
            case pard: state.outline = -1; break;
            case outlinelevelN: state.outline = parameter; break;
            case par: case cell:
                // \cell also ends a paragraph but never makes an empty line.
                if (inText()) {
                    endParagraph(command == Command.par);
                }
                break;
            case line:
                if (inText()) {
                    paragraph().addElement(ParagraphElement.LINE_BREAK);
                }
                break;
            case tab: processString(" "); break;
            default:
                // An unknown destination marked \* holds nothing to show.
                if (optional && state.destination != Destination.BOOKMARK) {
                    destination(Destination.SKIP);
                }
        }
    }

    private void destination(Destination destination) {
        // Once skipping, a group and everything inside it stay skipped; starting a collecting
        // destination clears chars so earlier text is not mixed in.
        if (state.destination != Destination.SKIP) {
            state.destination = destination;
            if (destination != Destination.SKIP) {
                chars.setLength(0);
            }
        }
    }

    private boolean inText() {
        return state.destination == Destination.TEXT || state.destination == Destination.FIELD_RESULT;
    }

    @Override
    public void processString(String string) {
        if (!inText()) {
            if (state.destination != Destination.SKIP) {
                chars.append(string);
            }
            return;
        }
        final ElementSequence paragraph = paragraph();
        // The first text of a field result opens the link, after every style is closed so the link
        // mark does not fall inside them.
        if (state.destination == Destination.FIELD_RESULT && state.link != null && linkOpen < 0) {
            restyle(paragraph, open, new ArrayList<>());
            paragraph.addElement(new StyledText((byte) 0, state.linkKind, state.link));
            linkOpen = state.linkKind;
        }
        // Insertion order keeps the marks in a fixed order: strong, emphasis, strike, script.
        final Set<Byte> wanted = new LinkedHashSet<>();
        if (state.bold) {
            wanted.add(STRONG);
        }
        if (state.italic) {
            wanted.add(EMPHASIS);
        }
        if (state.strike) {
            wanted.add(STRIKETHROUGH);
        }
        if (state.script != 0) {
            wanted.add(state.script);
        }
        restyle(paragraph, open, wanted);
        paragraph.addText(string);
    }

    private ElementSequence paragraph() {
        if (paragraph == null) {
            // The kind comes from the outline level at the first text: -1 regular, 0 title, 1-8
            // subtitle.
            level = state.outline;
            paragraph = text.addParagraph(level < 0 ? REGULAR : level == 0 ? TITLE : SUBTITLE);
        }
        return paragraph;
    }

    private void closeLink() {
        // Styles close first so the link end comes after them; linkOpen is reset even when no
        // paragraph is open.
        if (linkOpen >= 0 && paragraph != null) {
            restyle(paragraph, open, new ArrayList<>());
            paragraph.addElement(new BoundaryMark(linkOpen, false));
        }
        linkOpen = -1;
    }

    /** Ends the paragraph; a \par with no paragraph open makes an empty line. */
    private void endParagraph(boolean emptyLine) {
        if (paragraph == null) {
            if (emptyLine) {
                // A paragraph holding only the empty-line element, closed at once.
                paragraph().addElement(ParagraphElement.EMPTY_LINE);
                paragraph = null;
            }
            return;
        }
        closeLink();
        restyle(paragraph, open, new ArrayList<>());
        if (level >= 0) {
            // The heading is registered with the index of the paragraph just finished.
            heading(text, headings, level, paragraph.getText(), text.model.size() - 1);
        }
        paragraph = null;
    }

    /** A PNG or JPEG picture's hex data, shown as a paragraph of its own. */
    private void picture(State picture, String hex) {
        // Spaces and line ends inside the hex are removed; a picture that is not PNG or JPEG, or
        // that has no data, is dropped.
        hex = hex.replaceAll("[^0-9a-fA-F]", "");
        if (!picture.blip || hex.isEmpty()) {
            return;
        }
        // An odd last digit is left out.
        final byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        try {
            final String path = keepImage(text, "picture" + text.model.size(), data);
            // Ends any open paragraph first, so the image stands in a paragraph of its own, which
            // is closed right after.
            endParagraph(false);
            paragraph().addElement(image(path, true));
            paragraph = null;
        } catch (java.io.IOException e) {
            // processGroupEnd declares no checked exceptions, so the IOException is wrapped.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Nothing is needed here; parse closes the last paragraph itself.
     */
    @Override
    public void processDocumentStart() {
    }

    @Override
    public void processDocumentEnd() {
    }

    @Override
    public void processCharacterBytes(byte[] data) {
    }

    /**
     * Binary data is ignored, so only hex-coded pictures are read.
     */
    @Override
    public void processBinaryBytes(byte[] data) {
    }
}
