/*
 * Builds small books byte by byte in seven formats and checks what the reader extracts from each.
 * Title, authors and language are read through Book, paragraphs through the TextStorage index,
 * link targets through readLabel, and the contents through openTableOfContents. Each test writes
 * its file into host.storage and calls paragraphs(), which opens the file through the TextTest
 * instance. The MOBI helpers stack: palmdoc compresses, textRecord adds the trailing entry, indx
 * builds index records, mobiHeader writes record 0, and palmDb lays the records out in argument
 * order. The record numbers given to mobiHeader must therefore match those positions.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zenvovel.format.BookFormatException;
import org.zenvovel.format.BookNotOpenableException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.book.Book;
import app.textcache.TextStorage;
import app.textcache.TextStorage.ImageElement;
import app.toc.TableOfContents;

/** EPUB, HTML, RTF, MOBI, AZW3, DOC and XPS books, each made here in its format's own structure, through TextStorage. */
@RunWith(RobolectricTestRunner.class)
public class FormatsTest {
    /**
     * Image bytes used wherever a test needs a picture: zip entries given null content, the MOBI
     * and AZW3 image records, and the hex data of the RTF picture.
     */
    static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC", Base64.DEFAULT);

    /**
     * setUp runs this instance's setUp before every test, which readies the storage, text cache,
     * context and open/index helpers used below.
     */
    TextTest host = new TextTest();

    @Before
    public void setUp() throws Exception {
        host.setUp();
    }

    /** Opens the book as the reader does and reads its paragraphs as TextTest renders them. */
    String[] paragraphs(File file, Book[] book) throws Exception {
        // Book[] is an out parameter, so the caller can check the metadata after the text has been
        // read.
        book[0] = host.open(file);
        TextStorage.BookIndex index = host.index(null);
        String[] paragraphs = new String[index.size];
        for (int i = 0; i < paragraphs.length; i++) {
            // Each string is the paragraph's kind, a colon and its rendering. In the renderings,
            // em and i show as {9…}, b and bold as {10…}, links inside the book as [15:target…}
            // and outside links as [16:url…}.
            paragraphs[i] = index.getKind(i) + ":" + TextTest.render(index.readParagraphs(i));
        }
        return paragraphs;
    }

    static String toc(TableOfContents toc) {
        StringBuilder out = new StringBuilder();
        toc.items.forEach(entry -> toc(out, entry));
        return out.toString();
    }

    /**
     * Writes label@paragraph for each entry, its children in parentheses right after, and a
     * semicolon after every entry, for example One@0(Thaw@4;);.
     */
    static void toc(StringBuilder out, reader.core.pages.PageNumber entry) {
        out.append(entry.label).append('@').append(entry.index);
        if (!entry.children.isEmpty()) {
            out.append('(');
            entry.children.forEach(child -> toc(out, child));
            out.append(')');
        }
        out.append(';');
    }

    File zip(String name, String... entries) throws Exception {
        File file = new File(host.storage, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // entries alternate name and content. A null content writes the PNG bytes and any
            // other string is written as UTF-8; an odd count throws at entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1] == null ? PNG : entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    @Test
    public void epubReadsItsSpineNcxLinksAndImages() throws Exception {
        String xhtml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title></head><body>";
        File file = zip("tale.epub", "mimetype", "application/epub+zip",
                "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>",
                "OEBPS/content.opf", "<package xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><metadata><dc:title>Winter Tale</dc:title>"
                        + "<dc:creator>Lea Moss</dc:creator><dc:creator>Tom Moss</dc:creator><dc:language>en</dc:language></metadata>"
                        + "<manifest><item id=\"c1\" href=\"text/one.xhtml\"/><item id=\"c2\" href=\"text/two.xhtml\"/><item id=\"ncx\" href=\"toc.ncx\"/></manifest>"
                        + "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>",
                "OEBPS/text/one.xhtml", xhtml + "<h1>One</h1><p><a id=\"top\"/>Snow <em>fell</em> &amp; <a href=\"two.xhtml#thaw\">melted</a>.</p>"
                        + "<div><img src=\"../images/dot.png\"/></div></body></html>",
                "OEBPS/text/two.xhtml", xhtml + "<h1>Two</h1>\n<p id=\"thaw\">The <b>thaw</b>\n  came <a href=\"http://example.org/\">late</a>.</p></body></html>",
                "OEBPS/images/dot.png", null,
                "OEBPS/toc.ncx", "<ncx><navMap><navPoint><navLabel><text>One</text></navLabel><content src=\"text/one.xhtml\"/>"
                        + "<navPoint><navLabel><text>Thaw</text></navLabel><content src=\"text/two.xhtml#thaw\"/></navPoint></navPoint></navMap></ncx>");
        Book[] book = new Book[1];
        String[] text = paragraphs(file, book);

        assertEquals("Winter Tale", book[0].getTitle());
        assertEquals("Tom Moss", book[0].authors().get(1).name);
        assertEquals("en", book[0].getLanguage());
        assertEquals("1:(section)One", text[0]);
        // The relative href two.xhtml#thaw is resolved against the folder of one.xhtml, giving the
        // full target OEBPS/text/two.xhtml#thaw.
        assertEquals("0:Snow {9fell} & [15:OEBPS/text/two.xhtml#thawmelted}.", text[1]);
        // Paragraph 2 is the image from the div, read below as an ImageElement.
        assertEquals("1:(section)Two", text[3]);
        // The newline and the run of spaces inside the p collapse to single spaces.
        assertEquals("0:The {10thaw} came [16:http://example.org/late}.", text[4]);
        // A label is the chapter path plus the anchor; both an id on a p and an id on an empty a
        // produce one.
        assertEquals(4, host.text.readLabel("OEBPS/text/two.xhtml#thaw").paragraph);
        assertEquals(1, host.text.readLabel("OEBPS/text/one.xhtml#top").paragraph);
        ImageElement image = (ImageElement) host.index(null).readParagraphs(2).get(0);
        assertEquals(1, image.loadImage(host.context).bitmap.getWidth());
        assertEquals("One@0(Thaw@4;);", toc(host.text.openTableOfContents()));
    }

    @Test
    public void htmlReadsItsDeclaredEncodingHeadingsAndLinks() throws Exception {
        String html = "<html lang=\"de\"><head><meta charset=\"windows-1252\"><title>M\u00e4rchen</title><meta name=\"author\" content=\"Jakob Grimm\"></head>"
                + "<body><h1>Erstes Kapitel</h1><p>Es war <i>einmal</i> ein <a href=\"#ende\">K\u00f6nig</a>.<br>Er schlief.</p>"
                + "<h3 id=\"ende\">Ende</h3><pre>a  b\nc</pre><p>Siehe <a href=\"https://example.org/\">hier</a>.</p></body></html>";
        File file = new File(host.storage, "grimm.html");
        // The bytes are written in windows-1252 to match the meta charset, so the title and the
        // umlaut read back only if the declared encoding is honoured.
        Files.write(file.toPath(), html.getBytes("windows-1252"));
        Book[] book = new Book[1];
        String[] text = paragraphs(file, book);

        assertEquals("M\u00e4rchen", book[0].getTitle());
        assertEquals("Jakob Grimm", book[0].authors().get(0).name);
        assertEquals("de", book[0].getLanguage());
        assertEquals("1:Erstes Kapitel", text[0]);
        // The href #ende keeps only the anchor as its target, and the br does not split the
        // paragraph.
        assertEquals("0:Es war {9einmal} ein [15:endeK\u00f6nig}.Er schlief.", text[1]);
        assertEquals("2:Ende", text[2]);
        assertEquals("0:a bc", text[3]);
        assertEquals("0:Siehe [16:https://example.org/hier}.", text[4]);
        // h3 with id ende is paragraph 2, and it nests under the h1 in the contents.
        assertEquals(2, host.text.readLabel("ende").paragraph);
        assertEquals("Erstes Kapitel@0(Ende@2;);", toc(host.text.openTableOfContents()));
    }

    @Test
    public void rtfReadsItsCodePageStylesFieldsAndPictures() throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : PNG) {
            hex.append(String.format("%02x", b));
        }
        // Code page 1251 is declared, so each \' escape in the title and the heading is one byte
        // in that code page. \outlinelevel0 makes the first paragraph a heading, and \bkmkstart
        // sets the label here.
        String rtf = "{\\rtf1\\ansi\\ansicpg1251\\deff0{\\fonttbl{\\f0 Times;}}{\\*\\generator Test;}"
                + "{\\info{\\title \\'d1\\'ea\\'e0\\'e7\\'ea\\'e0}{\\author Ivan Petrov}}\n"
                + "\\pard\\outlinelevel0 \\'c3\\'eb\\'e0\\'e2\\'e0 1\\par\n"
                + "\\pard {\\*\\bkmkstart here}Plain \\b bold\\b0  and {\\i italic} \\u1078?.\\par\n"
                + "{\\field{\\*\\fldinst HYPERLINK \"http://example.org/\"}{\\fldrslt Site}} {\\field{\\*\\fldinst HYPERLINK \\\\l \"here\"}{\\fldrslt back}}\\par\n"
                + "\\par\n{\\*\\shppict{\\pict{\\*\\picprop{\\sp{\\sn shapeType}}}\\pngblip\\picw1\\pich1 " + hex + "}}}";
        File file = Host.file(host.storage, "tale.rtf", rtf);
        Book[] book = new Book[1];
        String[] text = paragraphs(file, book);

        assertEquals("\u0421\u043a\u0430\u0437\u043a\u0430", book[0].getTitle());
        assertEquals("Ivan Petrov", book[0].authors().get(0).name);
        assertEquals("1:\u0413\u043b\u0430\u0432\u0430 1", text[0]);
        assertEquals("0:Plain {10bold} and {9italic} \u0436.", text[1]);
        // A HYPERLINK field with a URL becomes an outside link, and one with the \l switch becomes
        // a link to the bookmark here. Each shows its fldrslt text.
        assertEquals("0:[16:http://example.org/Site} [15:hereback}", text[2]);
        // An empty \par still counts as a paragraph.
        assertEquals("0:(empty)", text[3]);
        assertEquals(1, host.text.readLabel("here").paragraph);
        assertTrue(host.index(null).readParagraphs(4).get(0) instanceof ImageElement);
        assertEquals("\u0413\u043b\u0430\u0432\u0430 1@0;", toc(host.text.openTableOfContents()));
    }

    // ---- MOBI and AZW3: PalmDB records, PalmDOC compression, MOBI/EXTH headers, INDX indexes.

    static byte[] bytes(Object... parts) throws Exception {
        // Strings are written as UTF-8, byte arrays as they are, and integers as 4 big-endian
        // bytes, ByteBuffer's default order. Any other type throws ClassCastException.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String) {
                out.write(((String) part).getBytes(StandardCharsets.UTF_8));
            } else if (part instanceof byte[]) {
                out.write((byte[]) part);
            } else {
                out.write(ByteBuffer.allocate(4).putInt((Integer) part).array());
            }
        }
        return out.toByteArray();
    }

    static byte[] u16(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /** A forward variable-width number, its last byte marked. */
    static byte[] varint(int value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Shifts 28 down to 7 split a value into 7-bit groups, high first. Leading zero groups are
        // skipped, and for a non-negative value every lower shift is also non-zero, so inner zero
        // groups are kept. For 300, shift 7 gives 2, then 300 & 0x7F is 44, marked as 0xAC: the
        // bytes are 02 AC.
        for (int shift = 28; shift > 0; shift -= 7) {
            if (value >> shift != 0) {
                out.write(value >> shift & 0x7F);
            }
        }
        out.write(value & 0x7F | 0x80);
        return out.toByteArray();
    }

    /** PalmDOC compression: back copies of 3-10 bytes, space-char pairs, escaped high bytes. */
    static byte[] palmdoc(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; ) {
            int best = 0, distance = 0;
            // Tries each back distance up to 2047, the most the 11-bit field holds, comparing at
            // most 10 bytes. d never exceeds i, and a match may run past i, so repeats such as
            // aaaa copy with overlap.
            for (int d = 1; d <= Math.min(i, 2047); d++) {
                int n = 0;
                while (n < 10 && i + n < in.length && in[i + n - d] == in[i + n]) {
                    n++;
                }
                if (n > best) {
                    best = n;
                    distance = d;
                }
            }
            int c = in[i] & 0xFF;
            if (best >= 3) {
                // Distance 5 and length 4 give 0x8000 | 40 | 1 = 0x8029, written as 80 29.
                int pair = 0x8000 | distance << 3 | (best - 3);
                out.write(pair >> 8);
                out.write(pair);
                i += best;
            } else if (c == ' ' && i + 1 < in.length && in[i + 1] >= 0x40) {
                out.write(in[i + 1] ^ 0x80);
                i += 2;
            } else {
                // Bytes 0 to 8 and 0x80 and up are written after a count byte of 1, which marks a
                // single literal byte.
                if (c == 0 || c >= 0x80 || c <= 8) {
                    out.write(1);
                }
                out.write(c);
                i++;
            }
        }
        return out.toByteArray();
    }

    /**
     * An index as MOBI keeps it: a header record with its TAGX table, one record of entries, and
     * a record of strings. tags are rows {tag, values per entry, mask}; each entry gives for each
     * tag its values, or null.
     */
    static byte[][] indx(int[][] tags, String[] names, int[][][] values, String... strings) throws Exception {
        ByteArrayOutputStream tagx = new ByteArrayOutputStream();
        // With 4 tags the length is 12 + 16 + 4 = 32, the last 4 bytes being the end row. The 1
        // matches the single control byte written per entry.
        tagx.write(bytes("TAGX", 12 + 4 * tags.length + 4, 1));
        for (int[] tag : tags) {
            tagx.write(new byte[]{(byte) tag[0], (byte) tag[1], (byte) tag[2], 0});
        }
        tagx.write(new byte[]{0, 0, 0, 1});
        // The magic plus thirteen 4-byte fields make 56 bytes, and the padding brings the header
        // to 0xC0, where TAGX starts. The ninth field is the entry count, and the last is 1 only
        // when a strings record follows.
        byte[] header = bytes("INDX", 0xC0, 0, 0, 0, 0, 1, 65001, 0, names.length, -1, 0, 0, strings.length > 0 ? 1 : 0, new byte[0xC0 - 56], tagx.toByteArray());
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        ByteArrayOutputStream idxt = new ByteArrayOutputStream();
        for (int e = 0; e < names.length; e++) {
            // IDXT keeps each entry's offset from the start of the data record, 0xC0 plus the
            // entries written before it.
            idxt.write(u16(0xC0 + entries.size()));
            // The length byte counts chars, so a name must be ASCII for it to match the UTF-8
            // bytes.
            entries.write(names[e].length());
            entries.write(names[e].getBytes(StandardCharsets.UTF_8));
            int control = 0;
            for (int t = 0; t < tags.length; t++) {
                // In the MOBI test, entry 0 lacks tag 21, so its control byte is 1 | 4 | 8 = 13;
                // entry 1 has all four tags, giving 29.
                control |= values[e][t] != null ? tags[t][2] : 0;
            }
            entries.write(control);
            for (int[] tagValues : values[e]) {
                for (int value : tagValues == null ? new int[0] : tagValues) {
                    entries.write(varint(value));
                }
            }
        }
        // The magic plus six fields make 28 bytes before the padding, so entries start at 0xC0 and
        // IDXT at the offset in the fifth field.
        byte[] data = bytes("INDX", 0xC0, 0, 0, 0, 0xC0 + entries.size(), names.length, new byte[0xC0 - 28], entries.toByteArray(), "IDXT", idxt.toByteArray());
        ByteArrayOutputStream cncx = new ByteArrayOutputStream();
        for (String string : strings) {
            cncx.write(varint(string.length()));
            cncx.write(string.getBytes(StandardCharsets.UTF_8));
        }
        return strings.length > 0 ? new byte[][]{header, data, cncx.toByteArray()} : new byte[][]{header, data};
    }

    /** Record 0: PalmDOC and MOBI headers (fields at their offsets, unused indexes -1) and EXTH. */
    static byte[] mobiHeader(int version, int textLength, int firstImage, int ncx, int fdst, int fragments, int skeletons) throws Exception {
        ByteBuffer header = ByteBuffer.allocate(0x118);
        // Compression 2 matches palmdoc(), and textLength is the uncompressed length. One text
        // record of at most 4096 bytes follows.
        header.putShort(0, (short) 2).putInt(4, textLength).putShort(8, (short) 1).putShort(10, (short) 4096);
        // The MOBI header length 0x108 plus the 16 PalmDOC bytes before it gives the 0x118
        // allocated.
        header.put(16, "MOBI".getBytes()).putInt(20, 0x108).putInt(24, 2).putInt(28, 65001).putInt(36, version);
        // Offsets 0x28 to 0x4C and 0xC0 to the end become -1, and 0x50 to 0xBC become 0. The
        // version at 36 lies below 0x28, so the loop leaves it. The puts that follow must come
        // after the loop or it would overwrite them.
        for (int at = 0x28; at < 0x118; at += 4) {
            header.putInt(at, at < 0x50 || at >= 0xC0 ? -1 : 0);
        }
        header.putInt(0x6C, firstImage).putInt(0x80, 0x40).putInt(0xC0, fdst).putInt(0xF0, 3).putInt(0xF4, ncx).putInt(0xF8, fragments).putInt(0xFC, skeletons);
        // Each EXTH record is type, length and payload, and the length includes the 8 bytes of
        // type and length: 8 + 8 for each name, 8 + 2 for en. The test reads 100 as the author,
        // 503 as the title and 524 as the language.
        byte[] exth = bytes(100, 16, "Mia Roth", 503, 16, "Deep Sea", 524, 10, "en");
        return bytes(header.array(), "EXTH", 12 + exth.length, 3, exth);
    }

    /** A PalmDB book: name, type BOOK, creator MOBI, the record list, then the records. */
    static File palmDb(File file, byte[]... records) throws Exception {
        // The list starts at 78, with 8 bytes per record and then 2 more; with 6 records the first
        // record begins at 78 + 48 + 2 = 128.
        ByteBuffer list = ByteBuffer.allocate(78 + 8 * records.length + 2);
        list.put("deep_sea".getBytes()).put(60, "BOOKMOBI".getBytes()).putShort(76, (short) records.length);
        int offset = list.capacity();
        for (int i = 0; i < records.length; i++) {
            list.putInt(78 + 8 * i, offset).putInt(82 + 8 * i, i);
            offset += records[i].length;
        }
        Files.write(file.toPath(), bytes(list.array(), bytes((Object[]) records)));
        return file;
    }

    /** A text record: compressed text, a multibyte byte and one trailing entry ('X' and its size 2). */
    static byte[] textRecord(String text) throws Exception {
        // 0x82 is 2 marked the way varint() marks its last byte, the size counting X and itself.
        return bytes(palmdoc(text.getBytes(StandardCharsets.UTF_8)), new byte[]{0, 'X', (byte) 0x82});
    }

    @Test
    public void mobiReadsPalmDocTextFileposLinksNcxAndImages() throws Exception {
        String html = "<html><head><guide></guide></head><body><h1>Chapter One</h1><p>Go down, go down, go down to <a filepos=0000000000>the end</a>.</p>"
                + "<p><img recindex=\"00001\"></p><mbp:pagebreak/><h2>The End</h2><p>Bye <i>now</i> \u00e9t\u00e9.</p></body></html>";
        // filepos is a byte offset. The char index of <h2> equals it only because everything
        // before it is ASCII. %010d replaces ten zeros with ten digits, so end stays valid after
        // the replace.
        int end = html.indexOf("<h2>");
        html = html.replace("0000000000", String.format("%010d", end));
        int[][] tags = {{1, 1, 1}, {3, 1, 4}, {4, 1, 8}, {21, 1, 16}};
        // The strings record holds Chapter One (a length byte plus 11 bytes) and then The End, so
        // tag 3 offsets 0 and 12 point at the two names. Tag 4 is 0 then 1, and only the second
        // entry has tag 21, set to 0; this matches The End nesting under Chapter One in the
        // asserted contents.
        byte[][] ncx = indx(tags, new String[]{"0", "1"}, new int[][][]{
                {{html.indexOf("<h1>")}, {0}, {0}, null}, {{end}, {12}, {1}, {0}}}, "Chapter One", "The End");
        // The records are 0 header, 1 text, 2 image and 3 to 5 index, hence firstImage 2 and ncx
        // 3.
        File file = palmDb(new File(host.storage, "sea.mobi"), mobiHeader(6, html.getBytes(StandardCharsets.UTF_8).length, 2, 3, -1, -1, -1),
                textRecord(html), PNG, ncx[0], ncx[1], ncx[2]);
        Book[] book = new Book[1];
        String[] text = paragraphs(file, book);

        assertEquals("Deep Sea", book[0].getTitle());
        assertEquals("Mia Roth", book[0].authors().get(0).name);
        assertEquals("en", book[0].getLanguage());
        assertEquals("1:Chapter One", text[0]);
        assertEquals("0:Go down, go down, go down to [15:pos" + end + "the end}.", text[1]);
        assertTrue(host.index(null).readParagraphs(2).get(0) instanceof ImageElement);
        assertEquals("1:(section)The End", text[3]);
        assertEquals("0:Bye {9now} \u00e9t\u00e9.", text[4]);
        assertEquals(3, host.text.readLabel("pos" + end).paragraph);
        assertEquals("Chapter One@0(The End@3;);", toc(host.text.openTableOfContents()));

        // Rewrites the file as one record with 2 at offset 12 and zeros around it. Indexing that
        // must throw BookNotOpenableException.
        palmDb(file, bytes(new byte[12], u16(2), new byte[2], "MOBI", new byte[0x100]));
        host.text.setBook(new Book(9, file.getPath()));
        try {
            host.index(null);
            fail();
        } catch (BookNotOpenableException encrypted) {
        }
    }

    @Test
    public void azw3RebuildsSkeletonsAndFragmentsAndFollowsKindlePositions() throws Exception {
        String skeleton0 = "<html><head><title>x</title></head><body aid=\"0\"></body></html>";
        String fragment0 = "<h1>Eins</h1><p>Zum <a href=\"kindle:pos:fid:0001:off:0000000000\">Ende</a>.</p><img src=\"kindle:embed:0001?mime=image/png\"/>";
        String skeleton1 = "<html><body></body></html>";
        String fragment1 = "<h2>Ende</h2><p>Tsch\u00fcss <b>bald</b>.</p>";
        String flow = skeleton0 + fragment0 + skeleton1 + fragment1;
        // Only fragment1 holds a non-ASCII char, ü, which takes two bytes, so its length is
        // measured in bytes below. length0 is where part 1 starts in both the flow and the rebuilt
        // text.
        int length0 = (skeleton0 + fragment0).length();
        // The insert points are the offsets of each </body> in the rebuilt text, and they also
        // serve as the fragment entries' names.
        int insert0 = skeleton0.indexOf("</body>");
        int insert1 = length0 + skeleton1.indexOf("</body>");
        // Tag 6 gives each skeleton's start and length within the flow.
        byte[][] skeletons = indx(new int[][]{{1, 1, 1}, {6, 2, 2}}, new String[]{"SKEL0000000", "SKEL0000001"}, new int[][][]{
                {{1}, {0, skeleton0.length()}}, {{1}, {length0, skeleton1.length()}}});
        byte[][] fragments = indx(new int[][]{{6, 2, 1}}, new String[]{String.valueOf(insert0), String.valueOf(insert1)}, new int[][][]{
                {{0, fragment0.length()}}, {{0, fragment1.getBytes(StandardCharsets.UTF_8).length}}});
        // Eins takes 1 + 4 bytes in the strings record, so Ende starts at offset 5.
        byte[][] ncx = indx(new int[][]{{3, 1, 1}, {4, 1, 2}, {6, 2, 4}, {21, 1, 8}}, new String[]{"0", "1"}, new int[][][]{
                {{0}, {0}, {0, 0}, null}, {{5}, {1}, {1, 0}, {0}}}, "Eins", "Ende");
        String text = flow + "p{color:red}";
        int size = text.getBytes(StandardCharsets.UTF_8).length;
        // There are two flows: the HTML from 0 to size - 12, and the 12-byte stylesheet
        // p{color:red} up to size.
        byte[] fdst = bytes("FDST", 12, 2, 0, size - 12, size - 12, size);
        // The records are 0 header, 1 text, 2 FDST, 3 image, 4 to 6 NCX, 7 and 8 fragments, and 9
        // and 10 skeletons, which matches the 2, 3, 4, 7 and 9 given to mobiHeader.
        File file = palmDb(new File(host.storage, "ende.azw3"), mobiHeader(8, size, 3, 4, 2, 7, 9),
                textRecord(text), fdst, PNG, ncx[0], ncx[1], ncx[2], fragments[0], fragments[1], skeletons[0], skeletons[1]);
        Book[] book = new Book[1];
        String[] paragraphs = paragraphs(file, book);

        assertEquals("Deep Sea", book[0].getTitle());
        assertEquals("1:Eins", paragraphs[0]);
        // The kindle:pos link resolves to the rebuilt offset of fragment 1's insert point.
        assertEquals("0:Zum [15:pos" + insert1 + "Ende}.", paragraphs[1]);
        assertTrue(host.index(null).readParagraphs(2).get(0) instanceof ImageElement);
        assertEquals("1:(section)Ende", paragraphs[3]);
        assertEquals("0:Tsch\u00fcss {10bald}.", paragraphs[4]);
        assertEquals(5, paragraphs.length);
        assertEquals(3, host.text.readLabel("pos" + insert1).paragraph);
        assertEquals("Eins@0(Ende@3;);", toc(host.text.openTableOfContents()));
    }

    // ---- DOC: a Word 97 file, FIB, piece table and formatting pages, in an OLE2 file made with POIFS.

    @Test
    public void docReadsHeadingsRunsAndHyperlinkFields() throws Exception {
        // U+0013, U+0014 and U+0015 mark the field's begin, separator and end. The 68 chars span
        // 136 bytes of UTF-16LE, from fc 1024 to end 1160.
        String text = "Kapitel\rEin fettes Wort.\r\u0013 HYPERLINK \"http://example.org/\" \u0014Seite\u0015\r\r";
        int fc = 1024, end = fc + 2 * text.length();
        // fettes starts at char 12, so bold covers bytes 1048 to 1060. heading is 1040, just after
        // Kapitel and its \r.
        int bold = fc + 2 * text.indexOf("fettes"), boldEnd = bold + 2 * "fettes".length();
        int heading = fc + 2 * (text.indexOf('\r') + 1);
        ByteBuffer word = ByteBuffer.allocate(3072).order(ByteOrder.LITTLE_ENDIAN);
        word.putShort(0, (short) 0xA5EC).putShort(2, (short) 0xC1).putShort(10, (short) 0x1200);
        word.putShort(32, (short) 14).putShort(62, (short) 22).putInt(64, 3072).putInt(76, text.length()).putShort(152, (short) 93);
        // fc and lcb of the style sheet, CHPX and PAPX bin tables, fonts, DOP and piece table (CLX)
        word.putInt(154 + 8, 64).putInt(154 + 12 * 8, 32).putInt(158 + 12 * 8, 12).putInt(154 + 13 * 8, 48).putInt(158 + 13 * 8, 12);
        // The CLX at table offset 0 takes 21 bytes: a type byte, a 4-byte length of 16, two CPs,
        // and one 8-byte piece descriptor.
        word.putInt(154 + 15 * 8, 96).putInt(154 + 31 * 8, 128).putInt(158 + 31 * 8, 500).putInt(154 + 33 * 8, 0).putInt(158 + 33 * 8, 21);
        word.position(fc);
        word.put(text.getBytes(StandardCharsets.UTF_16LE));
        // CHPX page 4: three runs, the middle one bold (sprmCFBold)
        word.putInt(2048, fc).putInt(2052, bold).putInt(2056, boldEnd).putInt(2060, end).put(2065, (byte) 0xF0).put(2559, (byte) 3);
        // The page starts at 2048 = 4 * 512. Four FCs bound three runs, followed by one offset
        // byte per run. Only the middle byte is set, 0xF0, which doubled gives 480, where this
        // bold CHPX sits; the last byte of the page holds the run count 3.
        word.put(2048 + 480, new byte[]{3, 0x35, 0x08, 1});
        // PAPX page 5: the first paragraph at outline level 0 (sprmPOutLvl), the rest plain
        word.putInt(2560, fc).putInt(2564, heading).putInt(2568, end).put(2572, (byte) 0xF0).put(2585, (byte) 0xF4).put(3071, (byte) 2);
        // The page starts at 2560 = 5 * 512. Three FCs bound two paragraphs, each followed by a
        // 13-byte entry whose first byte is an offset. 0xF0 and 0xF4 double to 480 and 488, and
        // the page ends with the count 2.
        word.put(2560 + 480, new byte[]{3, 0, 0, 0x40, 0x26, 0}).put(2560 + 488, new byte[]{0, 1, 0, 0});
        ByteBuffer table = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        // The piece's fc is written at offset 15. 1024 has bit 30 clear, so the text is read as
        // UTF-16.
        table.put(0, (byte) 2).putInt(1, 16).putInt(5, 0).putInt(9, text.length()).putInt(15, fc);
        // The CHPX and PAPX bin tables each map the range fc to end onto page 4 or page 5
        // respectively.
        table.putInt(32, fc).putInt(36, end).putInt(40, 4).putInt(48, fc).putInt(52, end).putInt(56, 5);
        SummaryInformation summary = PropertySetFactory.newSummaryInformation();
        summary.setTitle("Die Probe");
        summary.setAuthor("Karl Weber");
        File file = new File(host.storage, "probe.doc");
        try (POIFSFileSystem poifs = new POIFSFileSystem(); OutputStream out = new FileOutputStream(file)) {
            poifs.createDocument(new ByteArrayInputStream(word.array()), "WordDocument");
            poifs.createDocument(new ByteArrayInputStream(table.array()), "1Table");
            // Title and author come from this summary stream, not from the WordDocument stream.
            poifs.createDocument(summary.toInputStream(), SummaryInformation.DEFAULT_STREAM_NAME);
            poifs.writeFilesystem(out);
        }
        Book[] book = new Book[1];
        String[] paragraphs = paragraphs(file, book);

        assertEquals("Die Probe", book[0].getTitle());
        assertEquals("Karl Weber", book[0].authors().get(0).name);
        assertEquals("1:Kapitel", paragraphs[0]);
        assertEquals("0:Ein {10fettes} Wort.", paragraphs[1]);
        assertEquals("0:[16:http://example.org/Seite}", paragraphs[2]);
        assertEquals("0:(empty)", paragraphs[3]);
        assertEquals("Kapitel@0;", toc(host.text.openTableOfContents()));
    }

    // ---- XPS: a ZIP of relationships, a fixed document sequence, fixed documents and pages.

    static String glyphs(double y, int size, String text, String more) {
        return "<Glyphs OriginX=\"40\" OriginY=\"" + y + "\" FontRenderingEmSize=\"" + size + "\" FontUri=\"/f.ttf\" UnicodeString=\"" + text + "\" " + more + "/>";
    }

    @Test
    public void xpsJoinsGlyphLinesIntoParagraphsWithOutlineAndLinks() throws Exception {
        String page = "<FixedPage xmlns=\"http://schemas.microsoft.com/xps/2005/06\" Width=\"816\" Height=\"1056\">";
        // Lines at y 100 and 114, 14 apart at size 12, join into one paragraph, while the 46-pixel
        // step to 160 starts a new one. Runs sharing a y continue the same line, and lines of size
        // 24 become headings.
        File file = zip("fixed.xps",
                "_rels/.rels", "<Relationships><Relationship Type=\"http://schemas.microsoft.com/xps/2005/06/fixedrepresentation\" Target=\"/Seq.fdseq\"/>"
                        + "<Relationship Type=\"http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties\" Target=\"/props/core.xml\"/></Relationships>",
                "props/core.xml", "<coreProperties xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Fixed Pages</dc:title><dc:creator>Ada Lind</dc:creator></coreProperties>",
                "Seq.fdseq", "<FixedDocumentSequence><DocumentReference Source=\"Docs/1/Doc.fdoc\"/></FixedDocumentSequence>",
                "Docs/1/Doc.fdoc", "<FixedDocument><PageContent Source=\"Pages/1.fpage\"/><PageContent Source=\"Pages/2.fpage\"/></FixedDocument>",
                "Docs/1/_rels/Doc.fdoc.rels", "<Relationships><Relationship Type=\"http://schemas.microsoft.com/xps/2005/06/documentstructure\" Target=\"Structure/Doc.struct\"/></Relationships>",
                "Docs/1/Structure/Doc.struct", "<DocumentStructure><DocumentStructure.Outline><DocumentOutline>"
                        + "<OutlineEntry OutlineLevel=\"1\" OutlineTarget=\"../Doc.fdoc#Second\" Description=\"Second part\"/></DocumentOutline></DocumentStructure.Outline></DocumentStructure>",
                "Docs/1/Pages/1.fpage", page + glyphs(50, 24, "First", "") + glyphs(100, 12, "The first line", "") + glyphs(114, 12, "goes on.", "")
                        + glyphs(160, 12, "See the ", "") + "<Canvas>" + glyphs(160, 12, "second part", "FixedPage.NavigateUri=\"../Doc.fdoc#Second\"") + "</Canvas>"
                        + glyphs(174, 12, "or the ", "") + glyphs(174, 12, "web", "FixedPage.NavigateUri=\"http://example.org/\"")
                        + "<Path Data=\"M 0,0 L 10,0 10,10 z\"><Path.Fill><ImageBrush ImageSource=\"/dot.png\" Viewbox=\"0,0,1,1\"/></Path.Fill></Path></FixedPage>",
                "Docs/1/Pages/2.fpage", page + glyphs(50, 24, "Second", "Name=\"Second\"") + glyphs(100, 12, "{}Bold words.", "StyleSimulations=\"BoldSimulation\"") + "</FixedPage>",
                "dot.png", null);
        Book[] book = new Book[1];
        String[] text = paragraphs(file, book);

        assertEquals("Fixed Pages", book[0].getTitle());
        assertEquals("Ada Lind", book[0].authors().get(0).name);
        assertEquals("1:First", text[0]);
        assertEquals("0:The first line goes on.", text[1]);
        // The link in the Canvas resolves ../Doc.fdoc#Second to the Name on page 2, the label at
        // paragraph 4.
        assertEquals("0:See the [15:Secondsecond part} or the [16:http://example.org/web}", text[2]);
        assertTrue(host.index(null).readParagraphs(3).get(0) instanceof ImageElement);
        assertEquals("1:Second", text[4]);
        // The leading {} escape is dropped, and BoldSimulation renders as bold.
        assertEquals("0:{10Bold words.}", text[5]);
        assertEquals(4, host.text.readLabel("Second").paragraph);
        assertEquals("Second part@4;", toc(host.text.openTableOfContents()));
    }

    @Test
    public void brokenArchivesFailAsFormatErrors() throws Exception {
        // One EPUB with only a mimetype entry and one XPS with no relationships. open returns null
        // for both, and indexing either must throw BookFormatException.
        for (File file : new File[]{zip("empty.epub", "mimetype", "application/epub+zip"), zip("empty.xps", "a.txt", "")}) {
            assertNull(host.open(file));
            host.text.setBook(new Book(file.getName().length(), file.getPath()));
            try {
                host.index(null);
                fail(file.getName());
            } catch (BookFormatException expected) {
            }
        }
    }
}
