/*
 * Shared reader constants: a 20 dp page margin converted to pixels once at class load, plus two
 * format tables.
 */
package app.books;

import app.ebook.util.AppUtils;

public class BookFormats {
    public static final int PAGE_MARGIN = AppUtils.dpToPx(20);

    public static final int[] FLAGS = {0, 1};

    public static final String[] FORMAT_EXTENSIONS = {".fb2", ".epub", ".rtf", ".html", ".mobi", ".txt", ".doc", ".xps", ".azw3", ".xml", ".cbr", ".cbz", ".fb2.zip", ".pdf", ".djvu"};
    /**
     * Index i names the same format as FORMAT_EXTENSIONS[i], without the leading dot.
     */
    public static final String[] FORMAT_NAMES = {"fb2", "epub", "rtf", "html", "mobi", "txt", "doc", "xps", "azw3", "xml", "cbr", "cbz", "fb2.zip", "pdf", "djvu"};
}
