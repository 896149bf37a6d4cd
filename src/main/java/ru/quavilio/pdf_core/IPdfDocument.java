/*
 * Adds to IDocument the accessors for whether a form is present, editability and the filename;
 * PdfDocument reports itself editable only when a form is also present.
 */
package ru.quavilio.pdf_core;

import ru.quavilio.doc_core.common.IDocument;

public interface IPdfDocument extends IDocument {
    boolean isHasForm();
    void setHasForm(boolean hasForm);
    boolean isEditable();
    void setEditable(boolean editable);
    void setFilename(String filePath);
    String getFilename();
}
