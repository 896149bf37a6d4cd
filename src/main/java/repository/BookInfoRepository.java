/*
 * Maps book files to the state kept about them in PreferenceStore, with the content hash as the
 * key that joins them. SHA1_ plus a path gives that path's hash; FAVORITE_, BOOK_READ_, TO_READ_
 * and READING_ keys under the hash hold marks and progress. A BookFile keeps its hash once found,
 * so repeated lookups skip the store, and BookInfo objects are cached per hash in infos.
 * getAdditionalPaths hashes other files lazily, and only those whose size matches.
 */
package repository;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ebook.util.AppUtils;
import app.storage.PreferenceStore;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.BookFile;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model.BookInfo;

/**
 * What the library knows of its books. A book is known by the SHA-1 of its bytes, so copies at
 * several paths are one book: the SHA-1 is kept per path, and the reading record and the marks
 * (favourite, read, to read) per SHA-1. Marks, reading records and SHA-1s live in the preferences.
 */
public class BookInfoRepository {

    /**
     * Created on the first getInstance() call.
     */
    public static BookInfoRepository instance;

    /** The books of the last scan; the library screen fills it. */
    public Collection<BookFile> books = new ArrayList<>();

    /**
     * One BookInfo per hash, reused across calls, so copies of a book at different paths get the
     * same object.
     */
    public final Map<String, BookInfo> infos = new HashMap<>();

    public static BookInfoRepository getInstance() {
        if (instance == null) {
            instance = new BookInfoRepository();
        }
        return instance;
    }

    public void saveSha1(String path, String sha1) {
        PreferenceStore.getInstance().putString("SHA1_" + path, sha1);
    }

    /** The book's SHA-1: the one it holds, else the one kept for its path (null if none). */
    public String getSha1(BookFile book) {
        if (book.getSha1() == null) {
            // The looked-up value is stored even when it is null, so a later call looks it up
            // again.
            book.setSha1(PreferenceStore.getInstance().getString("SHA1_" + book.getPath(), null));
        }
        return book.getSha1();
    }

    /** The reading record of the book, null while its SHA-1 is unknown; loads its marks into it. */
    public BookInfo getBookInfo(BookFile book) {
        String sha1 = getSha1(book);
        if (sha1 == null) {
            return null;
        }
        PreferenceStore prefs = PreferenceStore.getInstance();
        book.setFavorite(prefs.getBoolean("FAVORITE_" + sha1, false));
        book.setBookRead(prefs.getBoolean("BOOK_READ_" + sha1, false));
        book.setToRead(prefs.getBoolean("TO_READ_" + sha1, false));
        // BookInfo::new receives the hash as its constructor argument.
        BookInfo info = infos.computeIfAbsent(sha1, BookInfo::new);
        // READING_ holds pagesRead;pages;time in milliseconds, and a missing record reads as
        // "0;0;0". For example, "12;300;" followed by the time sets page 12, max pages 300 and
        // that reading date.
        String[] reading = prefs.getString("READING_" + sha1, "0;0;0").split(";");
        info.setPage(Integer.parseInt(reading[0]));
        book.setMaxPages(Integer.parseInt(reading[1]));
        info.setReadingDate(Long.parseLong(reading[2]));
        return info;
    }

    /** The SHA-1 of the file at this path: the one kept for it, else worked out and kept (null if unreadable). */
    public String sha1Of(String path) {
        String sha1 = PreferenceStore.getInstance().getString("SHA1_" + path, null);
        // Hashing reads the whole file, so the result is kept under the path for next time; a null
        // result is not stored.
        if (sha1 == null && (sha1 = AppUtils.computeSha1(new File(path))) != null) {
            saveSha1(path, sha1);
        }
        return sha1;
    }

    /** Keeps how far the book at this path was read (pages read of its pages) and when. */
    public void saveReading(String path, int pagesRead, int pages) {
        String sha1 = sha1Of(path);
        if (sha1 != null) {
            // The record is stamped with the current time in milliseconds, which getBookInfo reads
            // back as the reading date.
            PreferenceStore.getInstance().putString("READING_" + sha1, pagesRead + ";" + pages + ";" + System.currentTimeMillis());
        }
    }

    /** Keeps the book's marks under its SHA-1. */
    public void saveMarks(BookFile book) {
        String sha1 = getSha1(book);
        if (sha1 != null) {
            PreferenceStore prefs = PreferenceStore.getInstance();
            prefs.putBoolean("FAVORITE_" + sha1, book.isFavorite());
            prefs.putBoolean("BOOK_READ_" + sha1, book.isBookRead());
            prefs.putBoolean("TO_READ_" + sha1, book.isToRead());
        }
    }

    /** The other paths in the library that hold the same bytes (only files of equal size are hashed). */
    public Collection<String> getAdditionalPaths(BookFile book) {
        List<String> paths = new ArrayList<>();
        String sha1 = getSha1(book);
        // Iterating over a copy keeps the loop unaffected if books is changed while it runs.
        for (BookFile other : new ArrayList<>(books)) {
            // Skips every file when this book's hash is unknown; otherwise skips the book's own
            // path and files of another size, which cannot hold the same bytes.
            if (sha1 == null || other.getPath().equals(book.getPath()) || other.getSize() != book.getSize()) {
                continue;
            }
            if (getSha1(other) == null) {
                // A candidate of the same size that has no hash is hashed now, and the result is
                // stored under its path, even when null.
                other.setSha1(AppUtils.computeSha1(new File(other.getPath())));
                saveSha1(other.getPath(), other.getSha1());
            }
            // sha1 is not null here; the other file's hash may be, after a failed hash, and equals
            // is then false.
            if (sha1.equals(other.getSha1())) {
                paths.add(other.getPath());
            }
        }
        return paths;
    }
}
