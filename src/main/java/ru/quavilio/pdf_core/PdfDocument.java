/*
 * Holds the state of one opened PDF: a native document pointer, native page pointers and form
 * objects keyed by page index, the file descriptor the document was opened from, and the form and
 * editing flags. The package reads and writes the unmodified fields directly. The constructor only
 * creates the two maps, so the pointers and the descriptor start unset.
 */
package ru.quavilio.pdf_core;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.Map;

import collection.CompactMap;

public class PdfDocument implements IPdfDocument {
    long nativeDocPtr;
    final Map<Integer, Long> nativePagesPtr; // key - page idx, value - native page pointer
    ParcelFileDescriptor parcelFileDescriptor;
    private String fileName = null;
    /**
     * Form objects keyed by page index, in the same way that nativePagesPtr keys page pointers.
     */
    final Map<Integer, PdfForm> forms;
    boolean hasForm = false;
    boolean editable = true;

    public PdfDocument(Uri uri) {
        nativePagesPtr = new CompactMap<>();
        forms = new CompactMap<>();
    }

    @Override
    public boolean isHasForm() {
        return hasForm;
    }

    @Override
    public void setHasForm(boolean hasForm) {
        this.hasForm = hasForm;
    }

    @Override
    public String getFilename() {
        return fileName;
    }

    @Override
    public void setFilename(String filePath) {
        fileName = filePath;
    }

    @Override
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Clears only the page pointer map; nativeDocPtr and forms are left as they are. An
     * IOException from closing the descriptor is ignored, and the field is nulled so a second
     * close skips it.
     */
    @Override
    public void close() {
        nativePagesPtr.clear();
        if (parcelFileDescriptor != null) {
            try {
                parcelFileDescriptor.close();
            } catch (IOException ignore) {}
            parcelFileDescriptor = null;
        }
    }

    /**
     * Both flags must hold: with hasForm false this returns false even if setEditable(true) was
     * called.
     */
    @Override
    public boolean isEditable() {
        return hasForm && editable;
    }
}
