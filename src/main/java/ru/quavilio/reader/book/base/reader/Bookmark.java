/*
 * Keeps the bookmarks of one book, identified by its sha1, as an ordered list of Detail entries,
 * each with a title, source file, offset and a random UUID id. Entries are added after a
 * field-by-field duplicate check, then found, retitled or removed by id. Removal reports the old
 * position, and restoreDetail takes a position, so an entry can be put back where it was. Being
 * Serializable, the list and every id are stored together.
 */
package ru.quavilio.reader.book.base.reader;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import unnamed.ReadRequest;

/**
 * Помощник с закладками книги.
 */
@Keep
@SuppressWarnings("unused")
public final class Bookmark implements Serializable {

    private static final long serialVersionUID = 4002L;
    private final String sha1;
    private final List<Detail> details = new ArrayList<>();

    public Bookmark(@NonNull final String sha1) {
        this.sha1 = sha1;
    }

    /**
     * Добавляет закладку.
     */
    @NonNull
    public String addDetail(@NonNull final String title,
                            @NonNull final String sourceFile,
                            final int offset) {
        // Returns the new entry's id, or an empty string when an entry with the same title, file
        // and offset already exists, in which case the Detail built here is dropped. The check
        // compares fields and not ids because every new Detail gets a fresh UUID.
        final Detail detail = new Detail(title, sourceFile, offset);
        /// We don't allow duplication: a bookmark with the same title, file and offset is refused.
        for (final Detail d : details) {
            if (d.title.equals(title) && d.sourceFile.equals(sourceFile) && d.offset == offset) return "";
        }
        details.add(detail);
        return Detail.idOf(detail);
    }

    public void clear() {
        details.clear();
    }

    @Nullable
    public Detail findDetailById(@NonNull final String detailId) {
        for (final Detail detail : details) {
            if (detail.getId().equals(detailId)) {
                return detail;
            }
        }
        return null;
    }

    /**
     * Returns the first entry in insertion order whose file matches and whose offset lies within
     * the inclusive range; for startOffset 100 and endOffset 200, entries at 100 and at 200 both
     * match and one at 201 does not.
     */
    @Nullable
    public Detail findDetailByPage(@NonNull final String sourceFile,
                                   final int startOffset,
                                   final int endOffset) {
        for (final Detail detail : details) {
            if (!detail.getSourceFile().equals(sourceFile)) continue;
            final int offset = detail.getOffset();
            if (offset >= startOffset && offset <= endOffset) return detail;
        }
        return null;
    }

    /**
     * Returns the live list, so changes a caller makes act on the stored bookmarks.
     */
    @NonNull
    public List<Detail> getDetails() {
        return details;
    }

    public int getDetailsCount() {
        return details.size();
    }

    public String getSha1() {
        return sha1;
    }

    /**
     * Removes the first entry with that id and passes its former index and the entry to a
     * ReadRequest; returns null when no entry matched.
     */
    @Nullable
    public ReadRequest removeDetail(@NonNull final String detailId) {
        for (int i = 0; i < details.size(); i++) {
            final Detail detail = details.get(i);
            if (detail.getId().equals(detailId)) {
                details.remove(i);
                return new ReadRequest(i, detail);
            }
        }
        return null;
    }

    /**
     * Inserts with List.add(index, element), so an index greater than the current size throws
     * IndexOutOfBoundsException. Reusing the index from removeDetail restores the old order only
     * if the list has not changed in between.
     */
    public void restoreDetail(@NonNull final Detail detail,
                              final int index) {
        details.add(index, detail);
    }

    public void updateDetailTitle(@NonNull final String detailId,
                                  @NonNull final String detailTitle) {
        for (final Detail detail : details) {
            if (detail.getId().equals(detailId)) {
                detail.setTitle(detailTitle);
                break;
            }
        }
    }

    @Keep
    @SuppressWarnings("unused")
    public static final class Detail implements Serializable {

        private static final long serialVersionUID = 4003L;
        /**
         * Assigned once for each new Detail; deserialization restores the stored value instead of
         * running this initializer, so ids stay the same across save and load.
         */
        private final String id = UUID.randomUUID().toString();
        private final String sourceFile;
        private final int offset;
        private String title;

        private Detail(@NonNull final String title,
                       @NonNull final String sourceFile,
                       final int offset) {
            this.sourceFile = sourceFile;
            this.title = title;
            this.offset = offset;
        }

        @NonNull
        public static String idOf(@NonNull final Detail detail) {
            return detail.id;
        }

        /**
         * Equality and hashCode use only the id, so two entries with the same title, file and
         * offset still differ, which is why addDetail compares those fields itself.
         */
        @Override
        public boolean equals(@Nullable final Object object) {
            if (object instanceof Detail) {
                final Detail detail = (Detail) object;
                return Objects.equals(id, detail.id);
            }
            return false;
        }

        @NonNull
        public String getId() {
            return id;
        }

        public int getOffset() {
            return offset;
        }

        @NonNull
        public String getSourceFile() {
            return sourceFile;
        }

        @NonNull
        public String getTitle() {
            return title;
        }

        @Override
        public int hashCode() {
            return Objects.hash(id);
        }

        public void setTitle(@NonNull final String title) {
            this.title = title;
        }
    }
}
