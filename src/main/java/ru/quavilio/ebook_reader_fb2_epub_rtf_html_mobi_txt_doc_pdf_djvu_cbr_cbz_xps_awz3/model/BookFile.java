package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model;

import androidx.annotation.Nullable;

import java.io.Serializable;

/**
 * Two BookFiles are equal when filename and path both match. Both must be non-null, because equals
 * and hashCode call methods on them.
 */
public class BookFile implements Serializable {

    public static final long serialVersionUID = 1478571184L;

    private String filename;
    private String path;

    public BookFile(String filename, String path) {
        this.filename = filename;
        this.path = path;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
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
        // The sum agrees with equals: equal filename and path strings give equal sums.
        return filename.hashCode() + path.hashCode();
    }
}
