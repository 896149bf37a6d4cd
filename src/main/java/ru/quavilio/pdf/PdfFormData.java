/*
 * Identifies a form interaction by page index and an integer data value, optionally tied to the
 * document it belongs to.
 */
package ru.quavilio.pdf;

public class PdfFormData {
    private int data;
    private int page;
    protected IPdfDocument document;

    /**
     * Leaves document null; the subclass sets it later through setDocument.
     */
    public PdfFormData(int page, int data) {
        this.page = page;
        this.data = data;
    }

    public PdfFormData(IPdfDocument document, int page, int data) {
        this.document = document;
        this.page = page;
        this.data = data;
    }

    public int getData() {
        return data;
    }

    public IPdfDocument getDocument() {
        return document;
    }

    public int getPage() {
        return page;
    }
}
