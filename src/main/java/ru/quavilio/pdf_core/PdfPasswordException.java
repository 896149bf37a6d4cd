package ru.quavilio.pdf_core;

import java.io.IOException;

/**
 * Subclass of IOException, so handlers catching IOException also receive password failures.
 */
public class PdfPasswordException extends IOException {
    /**
     * Constructs a {@code PdfPasswordException}
     */
    public PdfPasswordException() {
        super();
    }

    /**
     * Constructs a {@code PdfPasswordException} with the specified message
     *
     * @param message The detail message. The detail message is saved for later retrieval by the
     *                {@link #getMessage()} method.
     */
    public PdfPasswordException(String message) {
        super(message);
    }
}
