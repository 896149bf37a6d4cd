/*
 * Turns an XPS package into paragraphs of a BookText in two passes. parse opens the ZIP and fills
 * title, language and author from the core properties. It then walks the fixed document sequence's
 * documents and their pages, where read gathers every Glyphs run and ImageBrush into one flat list
 * of runs and collects the outline entries. write groups those runs into paragraphs by position
 * and font size, labelling each paragraph with the names seen before it, and parse finally turns
 * the outline entries into headings through those labels. The zip and text fields are set at the
 * start of parse and used by all the helpers, so they work only inside a parse call.
 */
package org.zenvovel.format;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import app.book.Author;
import app.reader.textcache.model.BookText;
import app.reader.textcache.model.ElementSequence;
import app.textcache.ModelLabel;
import app.textcache.TextStorage.BoundaryMark;
import app.textcache.TextStorage.StyledText;
import reader.core.pages.PageNumber;

import static app.reader.textcache.model.ElementSequence.*;

/**
 * XPS: a ZIP whose fixed document sequence lists fixed documents, which list fixed pages. The
 * text is the pages' Glyphs in order: runs on one line join, lines close together make a
 * paragraph, and a run in a larger font than the body's is a title. Names label their
 * paragraph, NavigateUri makes links, ImageBrush images. The table of contents is the document
 * structure's outline, else the titles; the core properties give title, author and language.
 */
public final class XpsParser extends FormatParser {
    /** One Glyphs run or image of a page, in document order. */
    private static final class Run {
        /**
         * page is the page part's path, which keeps runs on different pages from joining; glyph
         * runs have text and no image, image runs have image and no text.
         */
        String page, text, image, uri;
        /**
         * Origin coordinates and em size in page units; a missing or unparsable value becomes 0.
         */
        float x, y, size;
        /**
         * Bold and italic from StyleSimulations, passed to restyle in insertion order.
         */
        final Set<Byte> styles = new LinkedHashSet<>();
        /**
         * Page path and Name attributes collected since the previous run; write labels this run's
         * paragraph with each of them.
         */
        final List<String> names = new ArrayList<>();
    }

    private ZipFile zip;
    private BookText text;

    @Override
    public void parse(BookText text) throws Exception {
        this.text = text;
        try (ZipFile zip = new ZipFile(text.book.path)) {
            this.zip = zip;
            // With the empty part, relation reads the package-level _rels/.rels.
            final Document core = xml(relation("", "/core-properties"));
            if (core != null) {
                text.book.title = value(core, "dc:title");
                text.book.language = value(core, "dc:language");
                if (value(core, "dc:creator") != null) {
                    text.book.authors.add(new Author(value(core, "dc:creator")));
                }
            }
            final String sequencePath = relation("", "/fixedrepresentation");
            final Document sequence = xml(sequencePath);
            // Without the sequence there is no page list, so the book fails; missing documents or
            // pages later on are only skipped.
            if (sequence == null) {
                throw new BookFormatException("No fixed document sequence in " + text.book.path);
            }
            final List<Run> runs = new ArrayList<>();
            final List<Element> outline = new ArrayList<>();
            // Documents and pages are visited in the order they are listed, which becomes the
            // reading order of the runs.
            for (Element reference : sequence.select("DocumentReference")) {
                final String documentPath = resolve(sequencePath, reference.attr("Source"));
                final Document document = xml(documentPath);
                if (document == null) {
                    continue;
                }
                // Each document's structure part is found through that document's own
                // relationships.
                final Document structure = xml(relation(documentPath, "/documentstructure"));
                if (structure != null) {
                    outline.addAll(structure.select("OutlineEntry"));
                }
                for (Element content : document.select("PageContent")) {
                    final String pagePath = resolve(documentPath, content.attr("Source"));
                    final Document page = xml(pagePath);
                    if (page != null) {
                        read(page, pagePath, runs);
                    }
                }
            }
            // Titles detected from font size build the table of contents only when no document had
            // outline entries.
            write(runs, outline.isEmpty());
            // One open heading per zero-based outline level, handed to heading.
            final PageNumber[] levels = new PageNumber[9];
            for (Element entry : outline) {
                final String target = entry.attr("OutlineTarget");
                // A target with a fragment is looked up by the name after '#', which read stored
                // as a label, e.g. "Doc.fdoc#Part2" gives "Part2". A target without one names a
                // part and matches the page-path labels. An unmatched entry gets paragraph -1.
                final ModelLabel label = text.labels.get(target.contains("#") ? target.substring(target.indexOf('#') + 1) : resolve(sequencePath, target));
                // Prefixing "0" makes an empty OutlineLevel parse as 0, so a missing level and
                // level 1 both become 0; " 3" gives "03", which gives 2.
                final int level = Math.max(0, Integer.parseInt("0" + entry.attr("OutlineLevel").trim()) - 1);
                heading(text, levels, level, entry.attr("Description"), label != null ? label.paragraph : -1);
            }
        }
    }

    /** The runs of one page; names wait for the next run, the first run carries the page's path. */
    private void read(Document page, String pagePath, List<Run> runs) throws Exception {
        // The page path goes first, so the page's first kept run is labelled with it and outline
        // targets naming a page can resolve.
        final List<String> names = new ArrayList<>();
        names.add(pagePath);
        // Elements come in document order. [Name] also matches other elements, whose names are
        // only collected for the next run. Names still pending after the page's last run are
        // dropped, because the list belongs to this page.
        for (Element element : page.select("Glyphs, ImageBrush, [Name]")) {
            if (element.hasAttr("Name")) {
                names.add(element.attr("Name"));
            }
            final Run run = new Run();
            if (element.normalName().equals("glyphs")) {
                run.text = element.attr("UnicodeString");
                // A leading "{}" is the XPS escape before text that starts with a brace; the two
                // characters are dropped.
                run.text = run.text.startsWith("{}") ? run.text.substring(2) : run.text;
                run.x = number(element.attr("OriginX"));
                run.y = number(element.attr("OriginY"));
                run.size = number(element.attr("FontRenderingEmSize"));
                final String simulations = element.attr("StyleSimulations");
                if (simulations.contains("Bold")) {
                    run.styles.add(STRONG);
                }
                if (simulations.contains("Italic")) {
                    run.styles.add(EMPHASIS);
                }
                run.uri = element.hasAttr("FixedPage.NavigateUri") ? element.attr("FixedPage.NavigateUri") : null;
            } else if (element.normalName().equals("imagebrush")) {
                // The image path is resolved against the page. An image missing from the archive
                // is skipped, and its names stay pending for the next run.
                final ZipEntry entry = zip.getEntry(resolve(pagePath, element.attr("ImageSource")));
                if (entry == null) {
                    continue;
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    // run.image holds keepImage's result, which write turns into an image element.
                    run.image = keepImage(text, entry.getName(), readAll(in));
                }
            } else {
                continue;
            }
            run.page = pagePath;
            run.names.addAll(names);
            // Names are consumed by the first run after them, so each name labels exactly one run.
            names.clear();
            runs.add(run);
        }
    }

    /** Joins the runs into paragraphs; titles make the table of contents when toc is true. */
    private void write(List<Run> runs, boolean toc) {
        // The body size is the font size carrying the most characters; sizes maps each size to its
        // total text length.
        final Map<Float, Integer> sizes = new HashMap<>();
        float body = 0;
        for (Run run : runs) {
            if (run.text != null) {
                sizes.merge(run.size, run.text.length(), Integer::sum);
                // A size takes over only with strictly more characters, so on a tie the size that
                // got there first stays the body. Example: 900 characters at 10 and 40 at 16 give
                // body 10.
                body = sizes.get(run.size) > sizes.getOrDefault(body, 0) ? run.size : body;
            }
        }
        // A single slot, because titles found by font size are all level-0 headings.
        final PageNumber[] levels = new PageNumber[1];
        final List<Byte> open = new ArrayList<>();
        ElementSequence paragraph = null;
        Run last = null;
        for (Run run : runs) {
            // A run at least 1.2 times the body size is a title: with body 10, size 12 is a title
            // and 11.9 is not.
            final boolean title = run.text != null && run.size >= body * 1.2f;
            // Same line means same page, with baselines less than half the previous run's size
            // apart.
            final boolean sameLine = last != null && last.text != null && run.text != null && run.page.equals(last.page)
                    && Math.abs(run.y - last.y) < last.size / 2;
            // Next line means a baseline lower by less than 1.6 sizes, with a size within a tenth
            // of the previous one. With size 10 at y 100, a run at y 115 continues the paragraph
            // but one at y 116 does not.
            final boolean nextLine = last != null && last.text != null && run.text != null && run.page.equals(last.page)
                    && run.y > last.y && run.y - last.y < last.size * 1.6f && Math.abs(run.size - last.size) < last.size / 10;
            // A new paragraph starts unless the run is on the same line, or is a non-title run on
            // the next line of a non-title paragraph. So a title never absorbs the line below it.
            // Images, and the run after an image, always start a new paragraph, because both tests
            // need text on both sides.
            if (paragraph == null || !sameLine && (!nextLine || paragraph.kind == TITLE || title)) {
                paragraph = end(paragraph, open, levels, toc);
                paragraph = text.addParagraph(title ? TITLE : REGULAR);
            } else if (!sameLine) {
                // Joined lines are separated by one space; runs on the same line join with none.
                paragraph.addText(" ");
            }
            for (String name : run.names) {
                // The label points at the model's last paragraph, which is the one just started or
                // continued.
                text.addLabel(name, text.model.size() - 1);
            }
            if (run.image != null) {
                // Images never get styles or link marks, because of the continue below.
                paragraph.addElement(image(run.image, true));
                last = run;
                continue;
            }
            // A link is internal when it has a fragment and no URI scheme, so "#Intro" and
            // "Doc.fdoc#Intro" both link to Intro; a URI with a scheme such as http: stays
            // external even if it contains '#'.
            final boolean internal = run.uri != null && run.uri.contains("#") && !run.uri.matches("[a-zA-Z][\\w+.-]*:.*");
            if (run.uri != null) {
                // Restyling to no styles before both the start mark and the end mark keeps style
                // marks from crossing the link marks.
                restyle(paragraph, open, new ArrayList<>());
                paragraph.addElement(new StyledText((byte) 0, internal ? INTERNAL_LINK : EXTERNAL_LINK,
                        internal ? run.uri.substring(run.uri.indexOf('#') + 1) : run.uri));
            }
            // open is the style state shared across runs and paragraphs, and restyle updates it.
            restyle(paragraph, open, run.styles);
            paragraph.addText(run.text);
            if (run.uri != null) {
                restyle(paragraph, open, new ArrayList<>());
                paragraph.addElement(new BoundaryMark(internal ? INTERNAL_LINK : EXTERNAL_LINK, false));
            }
            last = run;
        }
        // The last paragraph is closed here, because end otherwise runs only when another
        // paragraph starts.
        end(paragraph, open, levels, toc);
    }

    /**
     * Resets the paragraph's styles. When titles form the table of contents, it also adds a
     * level-0 heading pointing at that title paragraph, which is still the model's last because
     * end runs before the next addParagraph. Always returns null, so callers can write paragraph =
     * end(...).
     */
    private ElementSequence end(ElementSequence paragraph, List<Byte> open, PageNumber[] levels, boolean toc) {
        if (paragraph != null) {
            restyle(paragraph, open, new ArrayList<>());
            if (toc && paragraph.kind == TITLE) {
                heading(text, levels, 0, paragraph.getText(), text.model.size() - 1);
            }
        }
        return null;
    }

    /** The target of the first relationship of the given type that a part has, or null. */
    private String relation(String part, String type) throws Exception {
        // The relationships of dir/name are stored in dir/_rels/name.rels, e.g.
        // "Documents/1/FixedDoc.fdoc" gives "Documents/1/_rels/FixedDoc.fdoc.rels".
        final int slash = part.lastIndexOf('/') + 1;
        final Document relations = xml(part.substring(0, slash) + "_rels/" + part.substring(slash) + ".rels");
        if (relations != null) {
            for (Element relation : relations.select("Relationship")) {
                // The type is matched by its ending, so any namespace URI in front of it is
                // accepted.
                if (relation.attr("Type").endsWith(type)) {
                    return resolve(part, relation.attr("Target"));
                }
            }
        }
        return null;
    }

    /** A part as XML, in the encoding it declares, or null when the archive has no such part. */
    private Document xml(String path) throws Exception {
        // A null path, from a failed relation lookup, counts as no part.
        final ZipEntry entry = path != null ? zip.getEntry(path) : null;
        if (entry == null) {
            return null;
        }
        try (InputStream in = zip.getInputStream(entry)) {
            // A null charset lets jsoup take the encoding from the byte order mark or the XML
            // declaration.
            return Jsoup.parse(in, null, "", Parser.xmlParser());
        }
    }

    /**
     * Returns the first matching element's trimmed text, or null if there is none or it is blank;
     * a prefixed name like dc:title becomes jsoup's dc|title selector.
     */
    private static String value(Document document, String tag) {
        final Element element = document.selectFirst(tag.replace(":", "|"));
        return element != null && !element.text().trim().isEmpty() ? element.text().trim() : null;
    }

    /**
     * A missing attribute arrives as an empty string and, like any malformed value, gives 0.
     */
    private static float number(String value) {
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
