/*
 * Extends the shared core interface with a djvu-specific open call and a metadata capability check
 * on djvu documents.
 */
package ru.quavilio.djvu_core;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import ru.quavilio.doc_core.common.ICore;

public interface IDjvuCore extends ICore {
    public IDjvuDocument newDocument(Uri uri, ParcelFileDescriptor fd, String ext);
    public boolean isCanHaveMeta(IDjvuDocument document);
}
