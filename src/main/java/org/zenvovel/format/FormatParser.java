package org.zenvovel.format;

import java.util.Locale;

import app.reader.textcache.model.BookText;

/** Reads one format's files into a BookText: each format is one subclass, chosen by file name. */
public abstract class FormatParser {
    /** Fills in text.book (title, authors, language, encoding) and the models from text.book.path. */
    public abstract void parse(BookText text) throws Exception;

    public static FormatParser forPath(String path) throws BookNotOpenableException {
        final String name = path.toLowerCase(Locale.ROOT);
        if (name.endsWith(".fb2") || name.endsWith(".xml") || name.endsWith(".fb2.zip")) {
            return new Fb2Parser();
        } else if (name.endsWith(".txt")) {
            return new TxtParser();
        }
        throw new BookNotOpenableException("No format reads " + path);
    }
}
