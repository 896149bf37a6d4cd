/*
 * Stores, for one book identified by its sha1, a source file and an offset that the setters
 * overwrite freely, in a Serializable holder. Until the setters are called, the file is an empty
 * string and the offset is 0.
 */
package ru.quavilio.reader.book.base.reader;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.io.Serializable;

/**
 * Помощник, регистрирующий последнюю открытую страницу.
 */
@Keep
@SuppressWarnings("unused")
final class OpenedPage implements Serializable {

    private static final long serialVersionUID = 4006L;
    private final String sha1;
    private String sourceFile = "";
    private int offset;

    public OpenedPage(@NonNull final String sha1) {
        this.sha1 = sha1;
    }

    public int getOffset() {
        return offset;
    }

    @NonNull
    public String getSha1() {
        return sha1;
    }

    @NonNull
    public String getSourceFile() {
        return sourceFile;
    }

    public void setOffset(final int newOffset) {
        offset = newOffset;
    }

    public void setSourceFile(@NonNull final String newSourceFile) {
        sourceFile = newSourceFile;
    }
}
