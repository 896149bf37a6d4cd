/*
 * A checked exception carrying only a message; IPdfCore declares it on copy and deletePage for
 * page indexes outside the page count.
 */
package ru.quavilio.pdf_core;

public class DocumentOutOfPages extends Exception {
    public DocumentOutOfPages(String message) {
        super(message);
    }
}
