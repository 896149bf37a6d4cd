/*
 * Describes one book as shown in a list: file path, name, size and the favorite, to-read and read
 * flags. When the file has a sha1, it also carries the saved page and reading date looked up from
 * BookInfoRepository, plus author and page count. Items are equal when their paths are equal, and
 * the modification date is read from disk on each request.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model;

import java.util.Objects;

import java.io.File;
import java.util.Date;

import repository.BookInfoRepository;

public class BookListItem {

    private String path;
    private String name;
    private double size;
    private int page;
    private long readingDate;
    /**
     * These three flags are copied from the BookFile at construction, so their setters change only
     * this item.
     */
    private boolean isFavorite;
    private boolean isToRead;
    private boolean isBookRead;
    private String author;
    private int maxPages;

    /**
     * Matches on the same object or the same path, with two null paths counting as equal; every
     * other field is ignored, in line with hashCode.
     */
    public boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof BookListItem)) {
                return false;
            }
            if (!Objects.equals(this.path, ((BookListItem) obj).getPath())) {
                return false;
            }
        }
        return true;
    }

    public int getMaxPages() {
        return this.maxPages;
    }

    public String getAuthor() {
        return this.author;
    }

    public Date getModifiedDate() {
        // Each call touches the file system; a path that no longer exists yields null rather than
        // a date.
        File file = new File(this.path);
        return file.exists()? new Date(file.lastModified()):null;
    }

    public String getName() {
        return this.name;
    }

    public int getPage() {
        return this.page;
    }

    public String getPath() {
        return this.path;
    }

    public long getReadingDate() {
        return this.readingDate;
    }

    public double getSize() {
        return this.size;
    }

    public int hashCode() {
        return Objects.hash(this.path);
    }

    public boolean isBookRead() {
        return this.isBookRead;
    }

    public boolean isFavorite() {
        return this.isFavorite;
    }

    public boolean isToRead() {
        return this.isToRead;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setBookRead(boolean bookRead) {
        this.isBookRead = bookRead;
    }

    public void setFavorite(boolean favorite) {
        this.isFavorite = favorite;
    }

    public void setMaxPages(int maxPages) {
        this.maxPages = maxPages;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setReadingDate(long readingDate) {
        this.readingDate = readingDate;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public void setToRead(boolean toRead) {
        this.isToRead = toRead;
    }

    public BookListItem(BookFile bookFile) {
        this.path = bookFile.getPath();
        this.name = bookFile.getFilename();
        this.size = bookFile.getSize();
        this.isFavorite = bookFile.isFavorite();
        this.isToRead = bookFile.isToRead();
        this.isBookRead = bookFile.isBookRead();
        // Only books with a sha1 have stored progress: page and reading date come from the
        // repository's BookInfo, while author and maxPages come from the file.
        if (bookFile.getSha1() != null) {
            BookInfo bookInfo = BookInfoRepository.getInstance().getBookInfo(bookFile);
            this.page = bookInfo.getPage();
            this.readingDate = bookInfo.getReadingDate();
            this.author = bookFile.getAuthor();
            this.maxPages = bookFile.getMaxPages();
            return;
        }
        // Without a sha1, the fields fall back to page 0, maxPages 0, no author and readingDate 0.
        this.page = 0;
        this.maxPages = 0;
        this.author = null;
        this.readingDate = 0;
    }
}
