/*
 * Thrown while the selected book's parse has not finished, so callers can retry later.
 */
package org.zenvovel.text;

import org.zenvovel.format.BookException;

/** The selected book is still being parsed: ask again. */
public class BookLoadingInProgressException extends BookException {
    public BookLoadingInProgressException() {
        super("The book is loading");
    }
}
