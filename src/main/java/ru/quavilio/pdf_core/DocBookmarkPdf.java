/*
 * Extends the DocBookmark title and page index with a native pointer, which is set at construction
 * and has no getter.
 */
package ru.quavilio.pdf_core;

import ru.quavilio.doc_core.common.DocBookmark;

public class DocBookmarkPdf extends DocBookmark {
    private long nativePtr;

    public DocBookmarkPdf(String title, long pageIdx, long nativePtr) {
        super(title, pageIdx);
        this.nativePtr = nativePtr;
    }
}
