/*
 * Reads a plain-text book line by line into regular paragraphs of the given BookText, first
 * choosing a charset when the book has none: the detector's guess, else UTF-8. The choice is
 * stored back on the book, so a later parse of the same book reuses it.
 */
package org.zenvovel.format;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.mozilla.universalchardet.UniversalDetector;

import app.reader.textcache.model.BookText;
import app.reader.textcache.model.ElementSequence;
import app.textcache.TextStorage.ParagraphElement;

/** Plain text: each line is a paragraph, a blank line an empty line; the encoding is detected. */
public final class TxtParser extends FormatParser {
    @Override
    public void parse(BookText text) throws Exception {
        final File file = new File(text.book.path);
        // Detection runs only when no encoding is set yet.
        if (text.book.encoding == null) {
            final String detected = UniversalDetector.detectCharset(file);
            text.book.encoding = detected != null ? detected : "UTF-8";
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), text.book.encoding))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // Every line, blank or not, adds exactly one paragraph, so paragraph index equals
                // line index.
                final ElementSequence paragraph = text.addParagraph(ElementSequence.REGULAR);
                // A leading U+FEFF is removed so it is never shown, and a line holding only it
                // counts as blank.
                if (line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                // Whitespace-only lines become empty-line elements rather than text.
                if (line.trim().isEmpty()) {
                    paragraph.addElement(ParagraphElement.EMPTY_LINE);
                } else {
                    paragraph.addText(line);
                }
            }
        }
    }
}
