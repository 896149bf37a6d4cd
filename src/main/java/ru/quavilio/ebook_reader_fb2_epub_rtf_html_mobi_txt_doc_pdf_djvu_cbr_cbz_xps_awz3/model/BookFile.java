/*
 * Serializable description of one book in the library, identified by file name plus path. Equality
 * and hashing use only those two fields, so the mutable marks and page count can change without
 * moving the object inside a HashSet or HashMap. Size and presence are read from the file system
 * on every call rather than stored.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.Serializable;

public class BookFile implements Serializable {

    public static final long serialVersionUID = 1478571184L;

    private String filename;
    private String path;
    // What the library knows of the book besides its place (BookInfoRepository fills the marks).
    private String sha1;
    private boolean favorite;
    private boolean bookRead;
    private boolean toRead;
    private int maxPages;
    private String author;

    public BookFile(String filename, String path) {
        this.filename = filename;
        this.path = path;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // Both filename and path must match, and both are dereferenced here and in hashCode, so
        // they need to be non-null.
        if (obj instanceof BookFile) {
            BookFile bookFile = (BookFile) obj;
            return (filename.equals(bookFile.getFilename()) && path.equals(bookFile.getPath()));
        }

        return false;
    }

    public String getFilename() {
        return filename;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int hashCode() {
        // The sum of the two hashes keeps equal objects equal in hash, since equals compares the
        // same two fields; int overflow just wraps.
        return filename.hashCode() + path.hashCode();
    }

    /** Size of the file in bytes, 0 when it is gone. */
    public long getSize() {
        return new File(path).length();
    }

    /** A book whose file is no longer at its path, e.g. deleted from the library. */
    public boolean isRemoved() {
        // Checks the disk on each call, so the answer can change between calls with no setter
        // involved.
        return !new File(path).exists();
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isBookRead() {
        return bookRead;
    }

    public void setBookRead(boolean bookRead) {
        this.bookRead = bookRead;
    }

    public boolean isToRead() {
        return toRead;
    }

    public void setToRead(boolean toRead) {
        this.toRead = toRead;
    }

    public int getMaxPages() {
        return maxPages;
    }

    public void setMaxPages(int maxPages) {
        this.maxPages = maxPages;
    }

    public String getAuthor() {
        return author;
    }
}
