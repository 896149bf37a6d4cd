/*
 * Reads an EPUB archive into the BookText, reusing HtmlParser's walk for each content file. parse
 * opens the zip once and keeps it in a field so that xml and imagePath can read entries while it
 * is open. It then finds the package file through the container, fills in the metadata, and walks
 * each spine document's body in order. During a walk, part holds that document's archive path, so
 * label, target and imagePath resolve ids, links and images against it. The table of contents is
 * built last, after every file's labels exist, so its entries can become paragraph numbers.
 */
package org.zenvovel.format;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import app.book.Author;
import app.reader.textcache.model.BookText;
import app.textcache.ModelLabel;
import reader.core.pages.PageNumber;

/**
 * EPUB: META-INF/container.xml names the package (OPF) file, whose metadata gives title, authors
 * and language and whose spine lists the XHTML files in reading order; each starts a section and
 * is labelled by its path, its ids by path#id. The table of contents is the NCX the spine names,
 * else the EPUB 3 nav document.
 */
public final class EpubParser extends HtmlParser {
    /**
     * Open only during parse, because the try-with-resources closes it; xml and imagePath are
     * usable only from inside parse.
     */
    private ZipFile zip;
    /** The path in the archive of the XHTML file being read. */
    private String part;

    @Override
    public void parse(BookText text) throws Exception {
        this.text = text;
        // Heading-based contents are turned off because the NCX or nav document supplies the table
        // of contents.
        headingToc = false;
        try (ZipFile zip = new ZipFile(text.book.path)) {
            this.zip = zip;
            // The first rootfile element names the package file by its full-path, taken from the
            // archive root.
            final Element rootfile = xml("META-INF/container.xml").selectFirst("rootfile");
            if (rootfile == null) {
                throw new BookFormatException("No package file in " + text.book.path);
            }
            final String opfPath = rootfile.attr("full-path");
            final Document opf = xml(opfPath);
            final Element metadata = opf.selectFirst("metadata");
            if (metadata != null) {
                // getAllElements includes metadata itself and every descendant. Title and language
                // keep a value already set or the first one found, while every creator adds an
                // author, so two dc:creator elements give two authors.
                for (Element field : metadata.getAllElements()) {
                    final String name = field.normalName();
                    if (name.equals("dc:title") && text.book.title == null) {
                        text.book.title = field.text().trim();
                    } else if (name.equals("dc:creator")) {
                        text.book.authors.add(new Author(field.text().trim()));
                    } else if (name.equals("dc:language") && text.book.language == null) {
                        text.book.language = field.text().trim();
                    }
                }
            }
            // Manifest items by id, so spine itemrefs and the spine's toc attribute can be looked
            // up.
            final Map<String, Element> items = new HashMap<>();
            String nav = null;
            for (Element item : opf.select("manifest > item")) {
                items.put(item.id(), item);
                // The last manifest item whose properties contain nav wins. Its href is resolved
                // against the package file, so OEBPS/content.opf with href nav.xhtml gives
                // OEBPS/nav.xhtml.
                nav = item.attr("properties").contains("nav") ? resolve(opfPath, item.attr("href")) : nav;
            }
            final Element spine = opf.selectFirst("spine");
            if (spine == null) {
                throw new BookFormatException("No spine in " + opfPath);
            }
            for (Element itemref : spine.select("itemref")) {
                final Element item = items.get(itemref.attr("idref"));
                // An itemref whose id is not in the manifest, or whose file is not in the archive,
                // is skipped instead of failing the book.
                if (item != null && zip.getEntry(resolve(opfPath, item.attr("href"))) != null) {
                    part = resolve(opfPath, item.attr("href"));
                    // The file's label is the model size before walking, which is the index of its
                    // first paragraph, so a link to the file without a fragment lands there.
                    text.addLabel(part, text.model.size());
                    // The first paragraph made in each spine file gets the NEW_SECTION marker.
                    newSection = true;
                    final Element body = xml(part).selectFirst("body");
                    if (body != null) {
                        walk(body);
                    }
                    // Closes the last paragraph so that text never runs from one spine file into
                    // the next.
                    end();
                }
            }
            // The spine's toc attribute is the NCX's manifest id. The nav document is used only
            // when that id is absent or its file is missing.
            final Element ncx = items.get(spine.attr("toc"));
            if (ncx != null && zip.getEntry(resolve(opfPath, ncx.attr("href"))) != null) {
                final String path = resolve(opfPath, ncx.attr("href"));
                toc(xml(path).selectFirst("navMap"), null, path);
            } else if (nav != null && zip.getEntry(nav) != null) {
                // Only the ol directly inside the nav with epub:type toc is read; when there is
                // none, toc gets null and adds nothing.
                final Element list = xml(nav).selectFirst("nav[epub:type=toc] > ol");
                toc(list, null, nav);
            }
        }
    }

    /** A part of the archive as XML, in the encoding it declares (UTF-8 if none). */
    private Document xml(String path) throws Exception {
        final ZipEntry entry = zip.getEntry(path);
        if (entry == null) {
            throw new BookFormatException("No " + path + " in " + text.book.path);
        }
        try (InputStream in = zip.getInputStream(entry)) {
            return Jsoup.parse(in, null, "", Parser.xmlParser());
        }
    }

    /** Adds the entries of an NCX navMap or navPoint, or of a nav list, under parent. */
    private void toc(Element list, PageNumber parent, String base) {
        // A missing navMap or nav list adds nothing, and so does an li with no nested ol, which
        // ends the recursion.
        if (list == null) {
            return;
        }
        for (Element item : list.children()) {
            // NCX children are navPoint elements and nav list children are li; anything else, such
            // as the navLabel or content inside a navPoint, is skipped.
            final boolean point = item.normalName().equals("navpoint");
            if (!point && !item.normalName().equals("li")) {
                continue;
            }
            final Element link = item.selectFirst(point ? "content" : "a");
            // An NCX entry is labelled by its navLabel text. A nav li is labelled by its link's
            // text, or by a span's text when it is a heading without a link.
            final Element label = point ? item.selectFirst("navLabel") : link != null ? link : item.selectFirst("span");
            final String href = link == null ? null : link.attr(point ? "src" : "href");
            // An entry with no link gets a null paragraph, and an entry with no label gets an
            // empty one; neither is dropped.
            final PageNumber entry = new PageNumber(label != null ? label.text().trim() : "", href != null ? paragraph(resolve(base, href), href) : null);
            text.toc.add(parent, entry);
            // Recurses for children: a navPoint's nested navPoints sit directly in it, while an
            // li's children sit in its ol.
            toc(point ? item : item.selectFirst("ol"), entry, base);
        }
    }

    /** The paragraph a path#id starts at, or that of its file when the id labels none. */
    private Integer paragraph(String path, String href) {
        final int hash = href.indexOf('#');
        // For example, href ch1.xhtml#p3 from OEBPS/toc.ncx looks up OEBPS/ch1.xhtml#p3, then
        // OEBPS/ch1.xhtml. The result is null when the file was never in the spine.
        ModelLabel label = hash >= 0 ? text.labels.get(path + href.substring(hash)) : null;
        label = label != null ? label : text.labels.get(path);
        return label != null ? label.paragraph : null;
    }

    @Override
    protected String label(String id) {
        return part + "#" + id;
    }

    @Override
    protected String target(Element link) {
        final String href = link.attr("href");
        // Empty hrefs and hrefs with a URI scheme, such as http: or mailto:, return null.
        // HtmlParser then treats the scheme links as external.
        if (href.isEmpty() || href.matches("[a-zA-Z][\\w+.-]*:.*")) {
            return null;
        }
        final int hash = href.indexOf('#');
        // A bare #id stays in the current part. Otherwise the path before the fragment is resolved
        // against the part, so part OEBPS/text/a.xhtml with href ../b.xhtml#n1 gives
        // OEBPS/b.xhtml#n1.
        final String path = hash == 0 ? part : resolve(part, hash > 0 ? href.substring(0, hash) : href);
        return hash >= 0 ? path + href.substring(hash) : path;
    }

    @Override
    protected String imagePath(Element image) throws Exception {
        // HTML img elements use src; SVG image elements use xlink:href or plain href.
        final String src = image.hasAttr("src") ? image.attr("src") : image.hasAttr("xlink:href") ? image.attr("xlink:href") : image.attr("href");
        final ZipEntry entry = src.isEmpty() ? null : zip.getEntry(resolve(part, src));
        if (entry == null) {
            return null;
        }
        try (InputStream in = zip.getInputStream(entry)) {
            // The image is stored under its entry name, so parts that show the same image write
            // the same file.
            return keepImage(text, entry.getName(), readAll(in));
        }
    }
}
