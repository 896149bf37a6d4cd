/*
 * Checks under Robolectric that a plain-text book and an FB2 book load through BookLoader into
 * TextStorage with the expected paragraphs, styles, search hits, table of contents and note
 * labels. It also checks how zipped, broken and missing files behave, and that ProviderConfigStore
 * and CacheBase keep values across stores and threads. setUp gives each test fresh storage, a new
 * TextStorage and no shared ProviderConfigStore instance. open loads a book the way the reader
 * does and hands it to TextStorage, and index then polls that storage until loading has finished.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowLooper;
import org.zenvovel.format.BookFormatException;
import org.zenvovel.format.BookNotOpenableException;
import org.zenvovel.text.BookLoadingInProgressException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.book.Book;
import app.config.CacheBase;
import app.config.ProviderConfigStore;
import app.config.StringListOption;
import app.config.StringOption;
import app.files.BookLoader;
import app.textcache.ModelLabel;
import app.textcache.SearchMatch;
import app.textcache.TextStorage;
import app.textcache.TextStorage.BoundaryMark;
import app.textcache.TextStorage.ImageElement;
import app.textcache.TextStorage.ParagraphElement;
import app.textcache.TextStorage.StyledText;
import app.textcache.TextStorage.TextElement;
import app.toc.TableOfContents;

/** Text books through BookLoader and TextStorage, and settings through ProviderConfigStore. */
@RunWith(RobolectricTestRunner.class)
public class TextTest {

    /**
     * A small book with a main body and a notes body: nested sections, a section title made of two
     * paragraphs, emphasis, strong text, a note link to n1, a link back to c1, an empty line and
     * an inline binary image referenced as pic.
     */
    static final String FB2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\" xmlns:l=\"http://www.w3.org/1999/xlink\">"
            + "<description><title-info><author><first-name>Anna</first-name><last-name>Berg</last-name></author>"
            + "<book-title>Sea Tales</book-title><lang>en</lang></title-info></description>\n"
            + "<body><title><p>Sea Tales</p></title>\n"
            + "<section id=\"c1\"><title><p>Chapter One</p></title>\n"
            + "<p>The <emphasis>old</emphasis> ship<a l:href=\"#n1\" type=\"note\">1</a> sailed.</p>\n"
            + "<empty-line/><image l:href=\"#pic\"/>\n"
            + "<section><title><p>Part A</p><p>Storm</p></title><p>Waves <strong>and</strong> wind.</p></section>\n"
            + "</section>\n"
            + "<section><title><p>Chapter Two</p></title><p>The SHIP came <a l:href=\"#c1\">back</a>.</p></section></body>\n"
            + "<body name=\"notes\"><section id=\"n1\"><title><p>1</p></title><p>A ship of oak.</p></section></body>\n"
            + "<binary id=\"pic\" content-type=\"image/png\">iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC</binary>\n"
            + "</FictionBook>\n";

    File storage;
    Context context;
    /**
     * A new TextStorage for each test, so no book set in one test carries over into another.
     */
    TextStorage text;

    @Before
    public void setUp() throws Exception {
        storage = Host.storage();
        context = RuntimeEnvironment.getApplication();
        text = new TextStorage(context);
        // Clearing the shared instance makes getInstance build a new store in each test.
        ProviderConfigStore.instance = null;
    }

    /** Opens the book as the reader does: BookLoader on the background executor, then set_book. */
    Book open(File file) throws Exception {
        Book[] loaded = new Book[1];
        // The loader gets the app's background and main-thread executors, so loading runs as it
        // does in the reader and Host.settle has to drain both.
        BookLoader loader = new BookLoader(App.getBackgroundExecutor(), App.getMainThreadExecutor());
        loader.attach(new BookLoader.Callback() {
            public void onLoading() {
            }

            public void onLoaded(Book book) {
                loaded[0] = book;
            }

            public void onNoBook() {
            }
        });
        loader.load(context, file.getPath());
        // Settling runs the load and its callback; a book that fails to load leaves loaded[0]
        // null, so setBook is skipped and null is returned.
        Host.settle();
        if (loaded[0] != null) {
            text.setBook(loaded[0]);
        }
        return loaded[0];
    }

    /** Reads a model's index as the widget does, asking again while the book is loading. */
    TextStorage.BookIndex index(String model) throws Exception {
        // 500 tries with 10 ms pauses wait about five seconds; only the loading exception is
        // retried, so format or open errors reach the caller.
        for (int i = 0; i < 500; i++) {
            try {
                return text.readBookIndex(model);
            } catch (BookLoadingInProgressException e) {
                Thread.sleep(10);
            }
        }
        throw new AssertionError("still loading");
    }

    /** A paragraph as text: words, " " a space, "~" a no-break space, {k and } style marks, [k:target links. */
    static String render(List<ParagraphElement> paragraph) {
        StringBuilder out = new StringBuilder();
        for (ParagraphElement element : paragraph) {
            if (element instanceof TextElement) {
                out.append(((TextElement) element).text);
            } else if (element == ParagraphElement.SPACE) {
                out.append(' ');
            } else if (element == ParagraphElement.NON_BREAKABLE_SPACE) {
                out.append('~');
            } else if (element == ParagraphElement.EMPTY_LINE) {
                out.append("(empty)");
            } else if (element == ParagraphElement.NEW_SECTION) {
                out.append("(section)");
            } else if (element instanceof BoundaryMark) {
                // A boundary mark of type 6 opens a style and prints its value after "{"; every
                // other mark closes one and prints "}".
                out.append(element.getType() == 6 ? "{" + ((BoundaryMark) element).value : "}");
            } else if (element instanceof StyledText) {
                out.append("[").append(((StyledText) element).styleLevel).append(":").append(((StyledText) element).text);
            } else if (element instanceof ImageElement) {
                out.append("(image)");
            }
        }
        return out.toString();
    }

    @Test
    public void txtBookServesItsLinesInTheDetectedEncoding() throws Exception {
        String lines = "Мой дядя самых честных правил, когда не в шутку занемог, он уважать себя заставил.\n\n"
                + "Его пример другим наука; но, боже мой,\u00A0какая скука с больным сидеть и день и ночь, не отходя ни шагу прочь!"
                + " Какое низкое коварство полуживого забавлять, ему подушки поправлять, печально подносить лекарство.\n";
        File file = new File(storage, "onegin.txt");
        // The text is written as windows-1251, so the assertions below only pass if the loader
        // detects that encoding rather than assuming UTF-8.
        Files.write(file.toPath(), lines.getBytes(Charset.forName("windows-1251")));

        Book book = open(file);
        TextStorage.BookIndex index = index(null);

        assertEquals("WINDOWS-1251", book.getEncoding().toUpperCase());
        // The three paragraphs are the first line, the blank line between the two lines, and the
        // long second line.
        assertEquals(3, index.size);
        assertEquals("Мой дядя самых честных правил, когда не в шутку занемог, он уважать себя заставил.", render(index.readParagraphs(0)));
        assertEquals("(empty)", render(index.readParagraphs(1)));
        assertTrue(render(index.readParagraphs(2)).startsWith("Его пример другим наука; но, боже мой,~какая скука"));
        // 82 is exactly the character count of the first line, so the empty paragraph adds no
        // length.
        assertEquals(82, index.getLength(1));
        // The expected strings read as paragraph, start and length: in paragraph 2, "скука" starts
        // after 45 characters, counting the no-break space, and is 5 long. With true the
        // upper-case query matches; with false it finds nothing.
        assertEquals("2 45 5", index.search("СКУКА", true).get(0).toString());
        assertEquals(0, index.search("СКУКА", false).size());
    }

    @Test
    public void fb2BookServesItsTextStylesTableOfContentsAndNotes() throws Exception {
        Book book = open(Host.file(storage, "sea.fb2", FB2));
        TextStorage.BookIndex index = index(null);

        assertEquals("Sea Tales", book.getTitle());
        assertEquals("Anna Berg", book.authors().get(0).name);
        assertEquals("en", book.getLanguage());
        // The ten paragraphs, in order, are the body title, the Chapter One title, its text, the
        // empty line, the image, the two title lines of Part A, its text, the Chapter Two title
        // and its text.
        assertEquals(10, index.size);
        assertEquals("(section)Chapter One", render(index.readParagraphs(1)));
        // Emphasis and strong each open their own style mark, and the note reference becomes a
        // link to n1 wrapped around its text 1.
        assertEquals("The {9old} ship[14:n11} sailed.", render(index.readParagraphs(2)));
        assertEquals("(empty)", render(index.readParagraphs(3)));
        assertEquals("Waves {10and} wind.", render(index.readParagraphs(7)));
        // Paragraph 6, the second title line of Part A, has kind 1, while the body text at
        // paragraph 7 has kind 0.
        assertEquals(1, index.getKind(6));
        assertEquals(0, index.getKind(7));

        ImageElement image = (ImageElement) index.readParagraphs(4).get(0);
        assertTrue(image.scaled);
        assertEquals(1, image.loadImage(context).bitmap.getWidth());

        TableOfContents toc = text.openTableOfContents();
        assertEquals("Sea Tales", toc.title);
        assertEquals(2, toc.items.size());
        assertEquals("Part A Storm", toc.items.get(0).children.get(0).label);
        // The second chapter's entry points at paragraph 8, its title; get(7) finds the entry that
        // covers paragraph 7, and paragraph 0 comes before any entry.
        assertEquals(Integer.valueOf(8), toc.items.get(1).index);
        assertEquals("Part A Storm", toc.get(7).label);
        assertNull(toc.findEntry(0));

        List<SearchMatch> hits = index.search("ship", true);
        // "ship" is found at offset 8 of paragraph 2, and "SHIP" at offset 4 of paragraph 9 only
        // when case is ignored; a case-sensitive search keeps just the first.
        assertEquals("2 8 4", hits.get(0).toString());
        assertEquals("9 4 4", hits.get(1).toString());
        assertEquals(1, index.search("ship", false).size());

        ModelLabel note = text.readLabel("n1");
        assertEquals("notes", note.model);
        TextStorage.BookIndex notes = index(note.model);
        // The label points at the note's title paragraph, so the text follows one paragraph later.
        assertEquals("A ship of oak.", render(notes.readParagraphs(note.paragraph + 1)));
        ModelLabel back = text.readLabel("c1");
        // A label in the main body has a null model; c1 resolves to paragraph 1, the Chapter One
        // title.
        assertNull(back.model);
        assertEquals(1, back.paragraph);
        assertNull(text.readLabel("nowhere"));
    }

    @Test
    public void booksInZipsHaveTheirOwnIdsAndBrokenOnesFail() throws Exception {
        File zip = new File(storage, "sea.fb2.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("sea.fb2"));
            out.write(FB2.getBytes("UTF-8"));
        }
        Book zipped = open(zip);
        assertEquals("Sea Tales", zipped.getTitle());
        assertEquals(10, index(null).size);
        // Each book opened through open replaces the previous one in the shared TextStorage, so
        // index(null) always reads the book opened last.
        Book other = open(Host.file(storage, "other.txt", "Another book"));
        assertNotEquals(zipped.getId(), other.getId());

        // The first 300 characters cut the XML off partway, so loading fails and open returns
        // null.
        File broken = Host.file(storage, "broken.fb2", FB2.substring(0, 300));
        assertNull(open(broken));
        ShadowCloseGuard.reset();
        // Setting a book directly bypasses BookLoader, so the format error only appears when the
        // index is read.
        text.setBook(new Book(7, broken.getPath()));
        // The provider's answer to set_book is closed, not left open per book set.
        assertEquals(List.of(), ShadowCloseGuard.getErrors());
        try {
            index(null);
            fail();
        } catch (BookFormatException expected) {
        }
        assertNull(text.openTableOfContents());
        text.setBook(new Book(8, new File(storage, "missing.txt").getPath()));
        try {
            index(null);
            fail();
        } catch (BookNotOpenableException expected) {
        }
    }

    @Test
    public void optionsSurviveANewStoreAndChangesReachTheOthers() throws Exception {
        ProviderConfigStore first = ProviderConfigStore.getInstance(context);
        ProviderConfigStore second = new ProviderConfigStore(context, null);
        // This second store is created before the value is written and starts with the default "".
        StringOption seen = second.stringOption("book-position", "42", "");
        assertEquals("", seen.getValue());

        first.stringOption("book-position", "42", "").setValue("3;4;5");
        // A store created after the write reads "3;4;5", so the value is persisted rather than
        // held only in first.
        assertEquals("3;4;5", new ProviderConfigStore(context, null).stringOption("book-position", "42", "").getValue());
        ShadowLooper.idleMainLooper();
        // The older option only sees the change after the main looper runs, so change notices are
        // delivered there.
        assertEquals("3;4;5", seen.getValue());

        first.stringOption("book-position", "42", "").setValue("");
        ShadowLooper.idleMainLooper();
        assertEquals("", seen.getValue());
        // Writing "" is also persisted and announced, even though it equals the default.
        assertEquals("", new ProviderConfigStore(context, null).stringOption("book-position", "42", "").getValue());
    }

    @Test
    public void anEditedListIsWrittenAndAGroupChangedElsewhereIsReadAgain() throws Exception {
        ProviderConfigStore store = ProviderConfigStore.getInstance(context);
        StringListOption history = store.stringListOption("search", "history", List.of("ship"), "\n");
        // The list returned by getValue accepts add, and the edited list is written back with
        // setValue.
        List<String> queries = history.getValue();
        queries.add("wind");
        history.setValue(queries);
        assertEquals(List.of("ship", "wind"), new ProviderConfigStore(context, null).stringListOption("search", "history", List.of(), "\n").getValue());

        // A change notice naming only the group drops what the loaded group held; it is read again.
        store.loadGroup("search");
        store.broadcastChange("search", null, null);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("ship", "wind"), history.getValue());
    }

    @Test
    public void aSnapshotEndsWhileAGroupLoadsOnAnotherThread() throws Exception {
        // The two latches force one interleaving: the snapshot lists groups only after the loader
        // has entered fetchGroupValues for search, and that load finishes only after the listing
        // is done.
        CountDownLatch loading = new CountDownLatch(1);
        CountDownLatch listed = new CountDownLatch(1);
        // The snapshot lists the groups while the other thread is loading one of them.
        CacheBase cache = new CacheBase() {
            public String fetchValue(String group, String key) {
                return null;
            }

            public List<String> fetchGroups() throws Exception {
                loading.await();
                listed.countDown();
                return List.of("books");
            }

            public Map<String, String> fetchGroupValues(String group) throws Exception {
                if (group.equals("search")) {
                    loading.countDown();
                    listed.await();
                }
                return Map.of("last", group);
            }

            public void persistValue(String group, String key, String value) {
            }

            public void deleteValue(String group, String key) {
            }
        };
        // Both threads are daemons and the result is awaited for at most ten seconds, so a
        // deadlock fails the test instead of hanging the run.
        Thread loader = new Thread(() -> cache.loadGroup("search"));
        FutureTask<Integer> snapshot = new FutureTask<>(() -> cache.snapshot().size());
        Thread snapshotter = new Thread(snapshot);
        loader.setDaemon(true);
        snapshotter.setDaemon(true);
        loader.start();
        snapshotter.start();
        // Two entries are expected even though fetchGroups lists only books.
        assertEquals(2, (int) snapshot.get(10, TimeUnit.SECONDS));
    }
}
