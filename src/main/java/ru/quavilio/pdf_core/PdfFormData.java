/*
 * Carries a page index and an int value into the form core's calls. The two-argument constructor
 * leaves the document null until a subclass sets it.
 */
package ru.quavilio.pdf_core;

public class PdfFormData {
    protected IPdfDocument document;
    private int page, data;

    public PdfFormData(int page, int data) {
        this.page = page;
        this.data = data;
    }

    public PdfFormData(IPdfDocument doc, int pageIdx, int data) {
        this.document = doc;
        this.page = pageIdx;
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
