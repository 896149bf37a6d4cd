/*
 * Adds a native handle accessor and a deleted flag to the shared document interface.
 */
package ru.quavilio.djvu_core;

import ru.quavilio.doc_core.common.IDocument;

public interface IDjvuDocument extends IDocument{
    long nativeDoc();
    void setNativeDoc(long ref);
    void setDeleted(boolean deleted);
    boolean isDeleted();
}
