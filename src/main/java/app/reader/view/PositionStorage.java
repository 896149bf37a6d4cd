package app.reader.view;

import f.b.a.f_2;
import f.b.a.g_2;
import app.config.j;
import f.b.l.w.i;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.TextWidgetExt;

public class PositionStorage extends i {
    public final TextWidgetExt widget;
    public final g_2 defaultEntry =
            new g_2(1,
                    0L, "", 0xFF0000L, 0xFFL);

    /**
     * The counter lives only in memory and restarts at 0 for each instance.
     */
    public volatile long idCounter = 0;
    public final TreeMap<Long, String> positionsByTime =
            new TreeMap<>();
    public final HashSet<String> seenKeys =
            new HashSet<>();

    public PositionStorage(TextWidgetExt widget, f.b.a.c_2 book) {
        super(widget.getContext(), book);
        this.widget = widget;
    }

    public final j readPosition() {
        // The position is stored under the book's id, with an empty default.
        return f.b.b.d_2.o(a).t("book-position", String.valueOf(b.getId()), "");
    }

    @Override
    public f.b.l.f_2 h() {
        try {
            // The stored form is "x;y;z" as written by j. A missing part, an empty value or a
            // non-number makes this return null.
            final String[] numbers =
                    readPosition().c().split(";");
            return
                    new f.b.l.d_2(
                            Integer.parseInt(numbers[0]),
                            Integer.parseInt(numbers[1]),
                            Integer.parseInt(numbers[2]));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void j(f.b.l.f_2 pos) {
        // A null position is ignored, keeping the stored value.
        if (pos != null) {
            readPosition().d(
                    pos.e() + ";" +
                    pos.d() + ";" +
                    pos.c());
        }
    }

    @Override
    public List<f_2> c() {
        final ArrayList<f_2> result = new ArrayList<>();
        // Returns only entries whose r flag is false; f handles those with r set.
        for (String id : positionsByTime.values()) {
            final f_2 bookmark = f.b.a.i.b(id);
            if (!bookmark.r) {
                result.add(bookmark);
            }
        }
        return result;
    }

    @Override
    public void b(f_2 bookmark) {
        // Removal is by id; the widget's G0 is called only for entries with r set.
        positionsByTime.remove(bookmark.h());
        if (bookmark.r) {
            widget.G0();
        }
    }

    @Override
    public void i(f_2 bookmark) {
        // Unassigned ids (-1) get the next counter value. The TreeMap then keeps entries in
        // ascending id order.
        if (bookmark.h() == -1) {
            bookmark.q(idCounter++);
        }
        positionsByTime.put(bookmark.h(), f.b.a.i.d(bookmark));
        if (bookmark.r) {
            widget.G0();
        }
    }

    @Override
    public List<g_2> d() {
        return Collections.singletonList(defaultEntry);
    }

    @Override
    public int a() {
        return 1;
    }

    @Override
    public boolean e(String key) {
        // Seen keys are kept only in memory and start empty for each instance.
        return seenKeys.contains(key);
    }

    @Override
    public void g(String key) {
        seenKeys.add(key);
    }

    @Override
    public void f(final i.a_2 processor) {
        ArrayList<f_2> bookmarks = new ArrayList<>();
        for (String id : positionsByTime.values()) {
            final f_2 bookmark = f.b.a.i.b(id);
            if (bookmark.r) {
                bookmarks.add(bookmark);
            }
            // Flagged entries go out in batches of 10: 23 entries give 10, 10 and 3.
            if (bookmarks.size() == 10) {
                processor.a(bookmarks);
                bookmarks.clear();
            }
        }
        if (bookmarks.size() > 0) {
            processor.a(bookmarks);
        }
    }
}
