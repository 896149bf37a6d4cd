package org.zenvovel.format;

/** A book that cannot be read; the provider names the subclass in an error row. */
public class BookException extends Exception {
    public BookException(String message) {
        super(message);
    }
}
