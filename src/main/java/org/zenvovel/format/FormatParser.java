/*
 * Base of the format readers, and the static helpers they share. forPath picks a parser from the
 * file's extension. charset, resolve and readAll help with reading input, while keepImage and
 * image store and show pictures. restyle and heading keep inline marks and heading levels in step
 * as paragraphs and contents entries are built.
 */
package org.zenvovel.format;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.mozilla.universalchardet.UniversalDetector;

import app.common.json.Json;
import app.reader.textcache.model.BookText;
import app.reader.textcache.model.ElementSequence;
import app.textcache.TextStorage.BoundaryMark;
import app.textcache.TextStorage.ImageElement;
import reader.core.pages.PageNumber;

/** Reads one format's files into a BookText: each format is one subclass, chosen by file name. */
public abstract class FormatParser {
    /** Fills in text.book (title, authors, language, encoding) and the models from text.book.path. */
    public abstract void parse(BookText text) throws Exception;

    public static FormatParser forPath(String path) throws BookNotOpenableException {
        // Tests run in order on the lowercased name; .fb2.zip reaches the FB2 test first, and a
        // plain .zip or .htm matches nothing and throws.
        final String name = path.toLowerCase(Locale.ROOT);
        if (name.endsWith(".fb2") || name.endsWith(".xml") || name.endsWith(".fb2.zip")) {
            return new Fb2Parser();
        } else if (name.endsWith(".txt")) {
            return new TxtParser();
        } else if (name.endsWith(".html")) {
            return new HtmlParser();
        } else if (name.endsWith(".epub")) {
            return new EpubParser();
        } else if (name.endsWith(".mobi") || name.endsWith(".azw3")) {
            return new MobiParser();
        } else if (name.endsWith(".rtf")) {
            return new RtfParser();
        } else if (name.endsWith(".doc")) {
            return new DocParser();
        } else if (name.endsWith(".xps")) {
            return new XpsParser();
        }
        throw new BookNotOpenableException("No format reads " + path);
    }

    /** The declared encoding when this runtime has it, else the detected one, else UTF-8. */
    public static String charset(String declared, byte[] data) {
        // A declared name this runtime doesn't support falls through to detection over all of the
        // data.
        if (declared != null && Charset.isSupported(declared)) {
            return declared;
        }
        final UniversalDetector detector = new UniversalDetector();
        detector.handleData(data, 0, data.length);
        detector.dataEnd();
        final String detected = detector.getDetectedCharset();
        // UTF-8 when the detector reaches no answer, for example on empty data.
        return detected != null ? detected : "UTF-8";
    }

    /** A link or source path, taken relative to the part at base, as a path inside its archive. */
    public static String resolve(String base, String href) {
        // Spaces are escaped so URI.create accepts them, and the base becomes an absolute file URI
        // so relative steps resolve. For example, base OEBPS/text/a.xhtml with href ../img/c.png
        // gives /OEBPS/img/c.png. getPath decodes the escapes and drops any #fragment, and the
        // leading slash is then cut.
        final String path = URI.create("file:///" + base.replace(" ", "%20")).resolve(URI.create(href.replace(" ", "%20"))).getPath();
        return path.substring(1);
    }

    /** Keeps an image's bytes as a file in the book's image folder, named from name; returns its path. */
    public static String keepImage(BookText text, String name, byte[] data) throws IOException {
        // Slashes also become underscores, so OEBPS/img/c.png is stored as OEBPS_img_c.png
        // directly in the image folder; the same name always overwrites the same file.
        final File file = new File(text.imageDir, name.replaceAll("[^\\w.-]", "_"));
        // Creates the image folder when it does not exist yet.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file.getPath();
    }

    /** An element showing the image file at path; a scaled one fills the page's width. */
    public static ImageElement image(String path, boolean scaled) {
        return new ImageElement(Json.serialize(Collections.singletonMap("path", path)), (short) 0, scaled);
    }

    public static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        // Copies in 8 KB chunks until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Brings the inline style marks open in a paragraph to the wanted ones: closes, innermost
     * first, every open mark from the first one no longer wanted, then opens the missing ones.
     */
    public static void restyle(ElementSequence paragraph, List<Byte> open, Collection<Byte> wanted) {
        int keep = 0;
        // keep counts the leading open marks that are still wanted. With open [STRONG, EMPHASIS]
        // and wanted {EMPHASIS}, keep is 0, so both close, innermost first, and EMPHASIS opens
        // again. With wanted {STRONG}, keep is 1 and only EMPHASIS closes.
        while (keep < open.size() && wanted.contains(open.get(keep))) {
            keep++;
        }
        while (open.size() > keep) {
            paragraph.addElement(new BoundaryMark(open.remove(open.size() - 1), false));
        }
        // Missing marks open in wanted's iteration order and are appended to open, so open ends up
        // holding exactly the wanted marks.
        for (Byte kind : wanted) {
            if (!open.contains(kind)) {
                open.add(kind);
                paragraph.addElement(new BoundaryMark(kind, true));
            }
        }
    }

    /**
     * Adds a heading of the given level (0 the highest) to the table of contents, under the last
     * heading of a higher level; levels holds the last entry of each level.
     */
    public static void heading(BookText text, PageNumber[] levels, int level, String label, int paragraph) {
        // Whitespace runs collapse to single spaces. Empty labels and levels beyond the array add
        // nothing.
        label = label.trim().replaceAll("\\s+", " ");
        if (label.isEmpty() || level >= levels.length) {
            return;
        }
        PageNumber parent = null;
        // The parent is the nearest higher level that has an entry: with levels [A, null, null], a
        // level-2 heading goes under A, and at the top when none is set.
        for (int i = level - 1; i >= 0 && parent == null; i--) {
            parent = levels[i];
        }
        levels[level] = new PageNumber(label, paragraph);
        text.toc.add(parent, levels[level]);
        // Deeper levels are cleared, so a later deeper heading can't attach to one from an earlier
        // branch.
        for (int i = level + 1; i < levels.length; i++) {
            levels[i] = null;
        }
    }
}
