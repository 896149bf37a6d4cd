package org.zenvovel.format;

/** The file is not what its format says it is. */
public class BookFormatException extends BookException {
    public BookFormatException(String message) {
        super(message);
    }
}
