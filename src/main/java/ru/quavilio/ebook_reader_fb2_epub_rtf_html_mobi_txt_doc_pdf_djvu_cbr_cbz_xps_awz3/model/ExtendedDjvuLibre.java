/*
 * Wraps DjvuLibre to memoize page info by page number and to report whether close has been called.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model;

import android.util.SparseArray;

import com.github.axet.djvulibre.DjvuLibre;

import java.io.FileDescriptor;

public class ExtendedDjvuLibre extends DjvuLibre {

    public SparseArray<Page> cache = new SparseArray<>();
    /**
     * Set before super.close() runs, so it reads true even if that close throws.
     */
    private boolean isClosed = false;

    public ExtendedDjvuLibre(FileDescriptor fd) {
        super(fd);
    }

    @Override
    public void close() {
        isClosed = true;
        super.close();
    }

    @Override
    public Page getPageInfo(int pageNum) {
        Page info = cache.get(pageNum);

        if (info == null) {
            try {
                info = super.getPageInfo(pageNum);
                cache.put(pageNum, info);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        return info;
    }

    public boolean isClosed() {
        return isClosed;
    }
}
