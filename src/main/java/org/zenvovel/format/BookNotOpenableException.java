package org.zenvovel.format;

/** The file cannot be read, or no format reads it. */
public class BookNotOpenableException extends BookException {
    public BookNotOpenableException(String message) {
        super(message);
    }
}
