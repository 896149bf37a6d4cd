/*
 * Reads a Kindle book into the BookText model: it loads the whole file, picks record 0 or the KF8
 * part's first record, checks the headers and reads the metadata, then decompresses and joins the
 * text records. KF8 text is rebuilt from its skeleton and fragment indexes. Every link and
 * table-of-contents target is recorded as an anchor insert, the inserts are spliced into the
 * bytes, and the result is decoded and walked as HTML. The table of contents is then built from
 * the NCX entries and the labels found after the walk. The overrides target and imagePath read
 * base, records, firstImage and fragments, so they rely on parse having set them.
 */
package org.zenvovel.format;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import app.book.Author;
import app.reader.textcache.model.BookText;
import app.textcache.ModelLabel;
import reader.core.pages.PageNumber;

/**
 * MOBI and AZW3 (KF8): a PalmDB whose record 0 holds the PalmDOC header (compression, text
 * length and records, encryption), the MOBI header (encoding, version, first image, indexes)
 * and the EXTH metadata (authors, title, language, the KF8 part of a combined file). The text
 * records, PalmDOC-compressed or plain, less their trailing entries, hold HTML-like markup:
 * MOBI 6 links by filepos byte offsets; KF8 keeps its first flow as skeletons with fragments
 * inserted (its skeleton and fragment indexes) and links by kindle:pos fragment offsets. Each
 * link target gets an anchor, labelled "pos" and the offset. The NCX index is the table of
 * contents; images are the records recindex or kindle:embed number.
 */
public final class MobiParser extends HtmlParser {
    /**
     * Captures the decimal byte offset after filepos=, with or without an opening quote.
     */
    private static final Pattern FILEPOS = Pattern.compile("filepos=[\"']?(\\d+)");
    /**
     * A 4-character fragment number and a 10-character offset, both parsed later in base 32.
     */
    private static final Pattern KINDLE_POS = Pattern.compile("kindle:pos:fid:(\\w{4}):off:(\\w{10})");

    /** An index entry: its name and the values of its tags. */
    private static final class Entry {
        String name;
        final Map<Integer, int[]> tags = new HashMap<>();

        /**
         * Gives -1 when the tag is absent or has too few values; a parent of -1 fails its range
         * check and a position of -1 is dropped by anchor.
         */
        int tag(int tag, int i) {
            final int[] values = tags.get(tag);
            return values != null && values.length > i ? values[i] : -1;
        }
    }

    private byte[] file;
    /**
     * The PalmDB record count, which bounds every record number used.
     */
    private int records;
    /** The first record of the part read: the KF8 part of a combined file, else 0. */
    private int base;
    /**
     * Relative to base: image n is record base + firstImage + n - 1.
     */
    private int firstImage;
    private String encoding;
    /** The strings of the last index read, by their offset. */
    private final Map<Integer, String> cncx = new HashMap<>();
    /** KF8: each fragment's position in the rebuilt text. */
    private final List<Integer> fragments = new ArrayList<>();

    @Override
    public void parse(BookText text) throws Exception {
        this.text = text;
        headingToc = false;
        try (InputStream in = new FileInputStream(text.book.path)) {
            file = readAll(in);
        }
        // The PalmDB header is 78 bytes and the record list follows it, so 86 bytes hold the first
        // record's entry.
        if (file.length < 86 || !new String(file, 60, 8, "ISO-8859-1").equals("BOOKMOBI")) {
            throw new BookFormatException("Not a MOBI book: " + text.book.path);
        }
        records = u16(file, 76);
        byte[] header = record(0);
        Map<Integer, List<byte[]>> exth = exth(header);
        // EXTH 121 names the first record of the KF8 part. Only a value strictly inside the record
        // range is used, and the header and EXTH are then re-read there, so later record numbers
        // count from base.
        if (exth.containsKey(121) && u32(exth.get(121).get(0), 0) > 0 && u32(exth.get(121).get(0), 0) < records) {
            base = u32(exth.get(121).get(0), 0);
            header = record(base);
            exth = exth(header);
        }
        if (header.length < 0x84 || !new String(header, 16, 4, "ISO-8859-1").equals("MOBI")) {
            throw new BookFormatException("No MOBI header in " + text.book.path);
        } else if (u16(header, 12) != 0) {
            throw new BookNotOpenableException("The book is encrypted: " + text.book.path);
        }
        // 1 means stored text and 2 PalmDOC compression; any other value is refused.
        final int compression = u16(header, 0);
        if (compression != 1 && compression != 2) {
            throw new BookFormatException("Compression " + compression + " is not read: " + text.book.path);
        }
        // Must be set before string() decodes the EXTH values below.
        encoding = u32(header, 28) == 65001 ? "UTF-8" : "windows-1252";
        text.book.encoding = encoding;
        // The header length at offset 20 counts from the magic at 16, so headerEnd is where the
        // header stops; the optional fields beyond it are read only when it reaches them.
        final int headerEnd = 16 + u32(header, 20);
        final int version = u32(header, 36);
        firstImage = u32(header, 0x6C);
        text.book.title = exth.containsKey(503) ? string(exth.get(503).get(0))
                : new String(header, u32(header, 0x54), Math.min(u32(header, 0x58), header.length - u32(header, 0x54)), encoding);
        for (byte[] author : exth.containsKey(100) ? exth.get(100) : new ArrayList<byte[]>()) {
            text.book.authors.add(new Author(string(author)));
        }
        text.book.language = exth.containsKey(524) ? string(exth.get(524).get(0)) : null;

        // The extra data flags say which trailing entries each text record carries; a shorter
        // header gives none.
        final int flags = headerEnd >= 0xF4 ? u16(header, 0xF2) : 0;
        final ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int i = 1; i <= u16(header, 8) && base + i < records; i++) {
            final byte[] record = record(base + i);
            final int size = record.length - trailing(record, flags);
            raw.write(compression == 2 ? decompress(record, size) : Arrays.copyOf(record, size));
        }
        // Cuts the joined text to the text length at offset 4, or keeps all of it when that is
        // shorter.
        byte[] data = Arrays.copyOf(raw.toByteArray(), Math.min(raw.size(), u32(header, 4)));
        final List<Entry> ncx = headerEnd >= 0xF8 ? index(u32(header, 0xF4)) : new ArrayList<>();
        // Copied now because every later index() call clears cncx, and the KF8 rebuild reads two
        // more indexes.
        final Map<Integer, String> labels = new HashMap<>(cncx);
        // Byte offsets mapped to markup that goes in before that byte; being sorted, they can be
        // spliced in one pass.
        final TreeMap<Integer, String> inserts = new TreeMap<>();
        final int[] positions = new int[ncx.size()];
        if (version >= 8) {
            // Only the first flow of the FDST record, from its start at offset 12 to its end at
            // 16, is kept as the text.
            final int fdst = headerEnd >= 0xC4 ? u32(header, 0xC0) : -1;
            if (fdst > 0 && base + fdst < records && new String(record(base + fdst), 0, 4, "ISO-8859-1").equals("FDST")) {
                final byte[] flows = record(base + fdst);
                data = Arrays.copyOfRange(data, u32(flows, 12), Math.min(data.length, u32(flows, 16)));
            }
            if (headerEnd >= 0x100) {
                // Must run before any kindle:pos or NCX position is computed, since position()
                // needs the fragment positions that rebuild records.
                data = rebuild(data, index(u32(header, 0xFC)), index(u32(header, 0xF8)), inserts);
            }
            // ISO-8859-1 maps each byte to one char, so the bytes of either encoding can be
            // searched without decoding errors.
            final Matcher link = KINDLE_POS.matcher(new String(data, "ISO-8859-1"));
            while (link.find()) {
                anchor(data, inserts, position(Integer.parseInt(link.group(1), 32), Integer.parseInt(link.group(2), 32)));
            }
            for (int i = 0; i < positions.length; i++) {
                // KF8 entries give a fragment number and an offset in tag 6.
                positions[i] = position(ncx.get(i).tag(6, 0), ncx.get(i).tag(6, 1));
            }
        } else {
            final Matcher link = FILEPOS.matcher(new String(data, "ISO-8859-1"));
            while (link.find()) {
                anchor(data, inserts, Integer.parseInt(link.group(1)));
            }
            for (int i = 0; i < positions.length; i++) {
                // MOBI 6 entries give a plain byte offset in tag 1.
                positions[i] = ncx.get(i).tag(1, 0);
            }
        }
        for (int position : positions) {
            anchor(data, inserts, position);
        }
        final ByteArrayOutputStream html = new ByteArrayOutputStream();
        int done = 0;
        // Example: data "abcdef" with one insert at 2 gives "ab", then the markup, then "cdef".
        for (Map.Entry<Integer, String> insert : inserts.entrySet()) {
            html.write(data, done, insert.getKey() - done);
            html.write(insert.getValue().getBytes("ISO-8859-1"));
            done = insert.getKey();
        }
        html.write(data, done, data.length - done);
        // After the walk, the loop below looks up each anchor id as a label in text.labels.
        walk(Jsoup.parse(new String(html.toByteArray(), encoding)).body());
        end();

        final PageNumber[] entries = new PageNumber[ncx.size()];
        for (int i = 0; i < entries.length; i++) {
            final ModelLabel label = text.labels.get("pos" + positions[i]);
            // Tag 3 is a CNCX offset holding the entry's title; the entry's own name is the
            // fallback.
            final String name = labels.get(ncx.get(i).tag(3, 0));
            entries[i] = new PageNumber(name != null ? name : ncx.get(i).name, label != null ? label.paragraph : null);
            // Tag 21 is the parent's entry number. Only an earlier entry qualifies, since
            // entries[parent] must already exist; any other entry is added with a null parent.
            final int parent = ncx.get(i).tag(21, 0);
            text.toc.add(parent >= 0 && parent < i ? entries[parent] : null, entries[i]);
        }
    }

    /** Inserts each skeleton's fragments into it; each part after the first starts a section. */
    private byte[] rebuild(byte[] data, List<Entry> skeletons, List<Entry> fragmentIndex, TreeMap<Integer, String> inserts) {
        // With no skeletons the flow is used as it stands and fragments stays empty, so position()
        // returns raw offsets.
        if (skeletons.isEmpty()) {
            return data;
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int fragment = 0;
        for (Entry skeleton : skeletons) {
            // Tag 6 holds the skeleton's start and length; its fragments follow it in data, and
            // next tracks where the next one begins.
            final int start = skeleton.tag(6, 0);
            int next = start + skeleton.tag(6, 1);
            byte[] part = Arrays.copyOfRange(data, start, next);
            // Tag 1 is the skeleton's fragment count. fragment runs on across skeletons because
            // the fragments are numbered through the whole book.
            for (int i = 0; i < skeleton.tag(1, 0) && fragment < fragmentIndex.size(); i++, fragment++) {
                // A fragment's name is its decimal insert position, so insert - start is where it
                // goes in part.
                final int insert = Integer.parseInt(fragmentIndex.get(fragment).name);
                final int length = fragmentIndex.get(fragment).tag(6, 1);
                fragments.add(insert);
                final byte[] joined = new byte[part.length + length];
                // Example: a part of 100 bytes from start 0 and a fragment at 40 of length 30 give
                // part[0..40), 30 bytes from next, then part[40..100); next moves on by 30.
                System.arraycopy(part, 0, joined, 0, insert - start);
                System.arraycopy(data, next, joined, insert - start, length);
                System.arraycopy(part, insert - start, joined, insert - start + length, part.length - (insert - start));
                part = joined;
                next += length;
            }
            if (out.size() > 0) {
                // Every skeleton after the first begins with a page break at its offset in the
                // output.
                inserts.put(out.size(), "<mbp:pagebreak/>");
            }
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private int position(int fragment, int offset) {
        // Example: fragment 2 inserted at 500 with offset 12 gives 512; an unknown fragment leaves
        // the offset unchanged.
        return fragment >= 0 && fragment < fragments.size() ? fragments.get(fragment) + offset : offset;
    }

    /** Adds an anchor for a link target; one inside a tag goes before the tag. */
    private static void anchor(byte[] data, TreeMap<Integer, String> inserts, int position) {
        // A position equal to data.length is kept and anchors the end.
        if (position < 0 || position > data.length) {
            return;
        }
        int at = position;
        // Scans back to the nearest '>' or '<'. Finding '<' first means the position lies inside a
        // tag: in "ab<p x>" position 5 moves to 2. The id keeps the original position so links
        // still match.
        for (int i = position - 1; i >= 0 && data[i] != '>'; i--) {
            if (data[i] == '<') {
                at = i;
                break;
            }
        }
        // Several targets at one offset, or a page break there, are joined in the order they were
        // added.
        inserts.merge(at, "<a id=\"pos" + position + "\"></a>", String::concat);
    }

    @Override
    protected String target(Element link) {
        final Matcher kindle = KINDLE_POS.matcher(link.attr("href"));
        // The whole href must be a kindle:pos link; the label is computed as the anchors were, so
        // the two match.
        if (kindle.matches()) {
            return "pos" + position(Integer.parseInt(kindle.group(1), 32), Integer.parseInt(kindle.group(2), 32));
        }
        return link.attr("filepos").matches("\\d+") ? "pos" + Integer.parseInt(link.attr("filepos")) : super.target(link);
    }

    @Override
    protected String imagePath(Element image) throws Exception {
        final String src = image.attr("src");
        // A kindle:embed source holds the 1-based image number as 4 base-32 characters after the
        // 13-character prefix.
        final int number = image.attr("recindex").matches("\\d+") ? Integer.parseInt(image.attr("recindex"))
                : src.matches("kindle:embed:\\w{4}.*") ? Integer.parseInt(src.substring(13, 17), 32) : -1;
        final int record = base + firstImage + number - 1;
        return number > 0 && record < records ? keepImage(text, "image" + number, record(record)) : null;
    }

    /** The entries of the index whose first record is given (relative to the part), filling cncx. */
    private List<Entry> index(int first) throws Exception {
        final List<Entry> entries = new ArrayList<>();
        // Cleared first, so cncx holds only the strings of the latest index requested, even when
        // that index is missing.
        cncx.clear();
        if (first < 0 || base + first >= records) {
            return entries;
        }
        final byte[] header = record(base + first);
        if (!new String(header, 0, 4, "ISO-8859-1").equals("INDX")) {
            return entries;
        }
        // count is the number of entry records after this one; tagx locates the TAGX section, with
        // its length at +4 and its control byte count at +8.
        final int count = u32(header, 24);
        final int tagx = u32(header, 4);
        final int controlBytes = u32(header, tagx + 8);
        final List<int[]> table = new ArrayList<>();
        // Each TAGX entry has 4 bytes: tag, values per entry, bit mask, and an end flag that
        // closes one control byte's group.
        for (int i = tagx + 12; i < tagx + u32(header, tagx + 4); i += 4) {
            table.add(new int[]{header[i] & 0xFF, header[i + 1] & 0xFF, header[i + 2] & 0xFF, header[i + 3] & 0xFF});
        }
        for (int j = 0; j < u32(header, 52); j++) {
            // The CNCX records, counted at offset 52, follow the entry records.
            final byte[] strings = record(base + first + count + 1 + j);
            for (int offset = 0; offset < strings.length && strings[offset] != 0; ) {
                final int[] at = {offset};
                final int length = varint(strings, at);
                // Each string is a varint length and then its bytes, keyed by record number times
                // 0x10000 plus its offset, the form tag 3 refers to; a zero byte ends the record.
                cncx.put(j * 0x10000 + offset, new String(strings, at[0], length, encoding));
                offset = at[0] + length;
            }
        }
        for (int r = 1; r <= count; r++) {
            final byte[] data = record(base + first + r);
            // The IDXT offset is at 20 and the entry count at 24; entry start offsets follow the
            // IDXT's 4-byte tag.
            final int idxt = u32(data, 20);
            for (int e = 0; e < u32(data, 24); e++) {
                final int start = u16(data, idxt + 4 + 2 * e);
                final Entry entry = new Entry();
                entry.name = new String(data, start + 1, data[start] & 0xFF, "ISO-8859-1");
                tags(entry, data, start + 1 + (data[start] & 0xFF), controlBytes, table);
                entries.add(entry);
            }
        }
        return entries;
    }

    /** Reads an entry's tag values as the TAGX table and the control bytes say. */
    private static void tags(Entry entry, byte[] data, int start, int controlBytes, List<int[]> table) {
        // Values begin after the control bytes, while control selects the control byte for each
        // TAGX group.
        final int[] at = {start + controlBytes};
        final List<int[]> present = new ArrayList<>();
        int control = 0;
        for (int[] tag : table) {
            if (tag[3] == 1) {
                control++;
                continue;
            }
            int mask = tag[2];
            int value = data[start + control] & mask;
            // When every bit of a multi-bit mask is set, the count does not fit; a varint gives
            // the byte length of the values instead, and count -1 marks this.
            if (value == mask && Integer.bitCount(mask) > 1) {
                present.add(new int[]{tag[0], -1, varint(data, at), tag[1]});
            } else if (value != 0) {
                // Otherwise the masked bits shifted down are the number of value groups: mask 0x0C
                // with control byte 0x08 gives 2.
                while ((mask & 1) == 0) {
                    mask >>= 1;
                    value >>= 1;
                }
                present.add(new int[]{tag[0], value, 0, tag[1]});
            }
        }
        // Every byte-length varint was read in the first loop, so all values follow them, in TAGX
        // order.
        for (int[] tag : present) {
            final List<Integer> values = new ArrayList<>();
            final int end = at[0] + tag[2];
            // A counted tag reads count times values-per-entry varints; a sized one reads until
            // its byte length is used up.
            for (int i = 0; tag[1] >= 0 ? i < tag[1] * tag[3] : at[0] < end; i++) {
                values.add(varint(data, at));
            }
            final int[] array = new int[values.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = values.get(i);
            }
            entry.tags.put(tag[0], array);
        }
    }

    /** A forward variable-width number: 7 bits a byte, the last byte has its high bit set. */
    private static int varint(byte[] data, int[] at) {
        // Example: 0x01 0x85 gives 1 << 7 | 5 = 133, and at[0] moves past both bytes for the
        // caller.
        int value = 0;
        byte b;
        do {
            b = data[at[0]++];
            value = (value << 7) | (b & 0x7F);
        } while ((b & 0x80) == 0);
        return value;
    }

    /** The size of a text record's trailing entries, which its extra data flags announce. */
    private static int trailing(byte[] record, int flags) {
        int size = 0;
        for (int bit = 1; bit < 16; bit++) {
            if ((flags >> bit & 1) == 0) {
                continue;
            }
            int value = 0;
            int shift = 0;
            // Reads backwards with the last byte lowest, stopping at a high-bit byte or after four
            // bytes: an ending 0x81 0x05 gives 133 bytes to drop.
            for (int p = record.length - size - 1; p >= 0; p--) {
                value |= (record[p] & 0x7F) << shift;
                shift += 7;
                if ((record[p] & 0x80) != 0 || shift >= 28) {
                    break;
                }
            }
            size += value;
        }
        // Bit 0 adds the low two bits of the last remaining byte, plus that byte itself.
        if ((flags & 1) != 0 && record.length > size) {
            size += (record[record.length - size - 1] & 3) + 1;
        }
        return Math.min(size, record.length);
    }

    /** PalmDOC LZ77: literals, runs of 1-8 raw bytes, space-char pairs and back copies. */
    static byte[] decompress(byte[] in, int length) {
        // One input byte yields at most 5 output bytes, since a 2-byte copy gives up to 10, so
        // this buffer cannot overflow.
        final byte[] out = new byte[length * 8 + 8];
        int o = 0;
        for (int i = 0; i < length; ) {
            final int c = in[i++] & 0xFF;
            if (c >= 1 && c <= 8) {
                for (int k = 0; k < c && i < length; k++) {
                    out[o++] = in[i++];
                }
            } else if (c < 0x80) {
                out[o++] = (byte) c;
            } else if (c >= 0xC0) {
                out[o++] = ' ';
                out[o++] = (byte) (c ^ 0x80);
            } else if (i < length) {
                // Example: 0x80 0x2A gives 42, so distance 42 >> 3 = 5 and length (42 & 7) + 3 =
                // 5. A pair cut off at the end is ignored.
                final int pair = (c << 8 | (in[i++] & 0xFF)) & 0x3FFF;
                // Copies byte by byte, so a distance shorter than the length repeats bytes just
                // written.
                for (int k = 0; k < (pair & 7) + 3; k++, o++) {
                    out[o] = out[o - (pair >> 3)];
                }
            }
        }
        return Arrays.copyOf(out, o);
    }

    /** The EXTH records of a MOBI header by type. */
    private static Map<Integer, List<byte[]>> exth(byte[] header) {
        final Map<Integer, List<byte[]>> records = new HashMap<>();
        final int start = header.length >= 24 ? 16 + u32(header, 20) : header.length;
        // Bit 0x40 of the flags at 0x80 says an EXTH block follows the header.
        if (header.length < 0x84 || (u32(header, 0x80) & 0x40) == 0 || start + 12 > header.length
                || !new String(header, start, 4, Charset.forName("ISO-8859-1")).equals("EXTH")) {
            return records;
        }
        // Each record is a type, a length that counts its 8-byte head, and data; types can repeat,
        // as for several authors.
        for (int i = 0, p = start + 12; i < u32(header, start + 8) && p + 8 <= header.length; i++) {
            final int length = u32(header, p + 4);
            records.computeIfAbsent(u32(header, p), type -> new ArrayList<>()).add(Arrays.copyOfRange(header, p + 8, p + length));
            p += Math.max(length, 8);
        }
        return records;
    }

    private String string(byte[] data) throws Exception {
        return new String(data, encoding).trim();
    }

    private byte[] record(int index) {
        // Entries are 8 bytes from offset 78, the first 4 holding the record's offset; a record
        // runs to the next one's start, the last to the end of the file.
        final int start = u32(file, 78 + 8 * index);
        return Arrays.copyOfRange(file, start, index + 1 < records ? u32(file, 78 + 8 * (index + 1)) : file.length);
    }

    private static int u16(byte[] data, int at) {
        return (data[at] & 0xFF) << 8 | (data[at + 1] & 0xFF);
    }

    private static int u32(byte[] data, int at) {
        return (data[at] & 0xFF) << 24 | (data[at + 1] & 0xFF) << 16 | (data[at + 2] & 0xFF) << 8 | (data[at + 3] & 0xFF);
    }
}
