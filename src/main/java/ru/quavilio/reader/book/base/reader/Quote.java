/*
 * Keeps the quotes of one book, identified by its sha1; each Detail holds the quoted text, its
 * source file, start and end offsets, an editable note and a random UUID id. addDetail skips exact
 * duplicates, findDetailsByPage collects every quote that overlaps an offset range, and removal
 * and note edits work by id. Unlike Bookmark, adding returns nothing and removal gives back no
 * position.
 */
package ru.quavilio.reader.book.base.reader;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

@Keep
@SuppressWarnings("unused")
public final class Quote implements Serializable {

    private static final long serialVersionUID = 4004L;
    private final List<Detail> details = new ArrayList<>();
    private final String sha1;

    public Quote(@NonNull final String sha1) {
        this.sha1 = sha1;
    }

    public void addDetail(@NonNull final String text,
                          @NonNull final String sourceFile,
                          final int startOffset,
                          final int endOffset) {
        // Fields are compared instead of ids because every new Detail gets a fresh UUID; nothing
        // tells the caller whether the quote was stored, though comparing getDetailsCount before
        // and after shows it.
        final Detail detail = new Detail(text, sourceFile, startOffset, endOffset);
        /// We don't allow duplication: a quote with the same text, file and offsets is refused.
        for (final Detail d : details) {
            if (d.text.equals(text) && d.sourceFile.equals(sourceFile) && d.startOffset == startOffset && d.endOffset == endOffset) return;
        }
        details.add(detail);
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
     * Keeps each quote whose range overlaps the given inclusive range, in insertion order. For a
     * range of 100 to 200, a quote from 150 to 250 is kept (150 <= 200 and 250 >= 100), one from
     * 200 to 300 is kept because the ends touch, and one from 201 to 300 is left out. Returns a
     * new list, empty when nothing overlaps.
     */
    @NonNull
    public List<Detail> findDetailsByPage(@NonNull final String sourceFile,
                                          final int startOffset,
                                          final int endOffset) {
        final List<Detail> temp = new ArrayList<>();
        for (final Detail detail : details) {
            if (!detail.getSourceFile().equals(sourceFile)) continue;
            final int startDetailOffset = detail.getStartOffset();
            final int endDetailOffset = detail.getEndOffset();
            if (startDetailOffset <= endOffset && endDetailOffset >= startOffset) temp.add(detail);
        }
        return temp;
    }

    /**
     * Returns the live list, so changes a caller makes act on the stored quotes.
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
     * Removes through the iterator, which avoids the ConcurrentModificationException that removing
     * from the list inside a for-each loop would raise; only the first match goes, and an unknown
     * id changes nothing.
     */
    public void removeDetail(@NonNull final String detailId) {
        final Iterator<Detail> iter = details.iterator();
        while(iter.hasNext()) {
            final Detail detail = iter.next();
            if (detail.getId().equals(detailId)) {
                iter.remove();
                break;
            }
        }
    }

    /**
     * Changes only the note of the first entry with that id; the text and offsets are final and
     * cannot change.
     */
    public void updateDetailNote(@NonNull final String detailId,
                                 @NonNull final String detailNote) {
        for (final Detail detail : details) {
            if (detail.getId().equals(detailId)) {
                detail.setNote(detailNote);
                break;
            }
        }
    }

    @Keep
    @SuppressWarnings("unused")
    public static final class Detail implements Serializable {

        private static final long serialVersionUID = 4005L;
        private final String sourceFile;
        private final String text;
        /**
         * Assigned once for each new Detail and restored as stored on deserialization, so ids stay
         * the same across save and load.
         */
        private final String id = UUID.randomUUID().toString();
        private final int startOffset;
        private final int endOffset;
        /**
         * Starts as an empty string and changes only through setNote.
         */
        private String note = "";

        private Detail(@NonNull final String text,
                       @NonNull final String sourceFile,
                       final int startOffset,
                       final int endOffset) {
            this.sourceFile = sourceFile;
            this.text = text;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
        }

        /**
         * Identity is the id alone, in line with hashCode.
         */
        @Override
        public boolean equals(@Nullable final Object object) {
            if (object instanceof Detail) {
                final Detail detail = (Detail) object;
                return Objects.equals(id, detail.id);
            }
            return false;
        }

        public int getEndOffset() {
            return endOffset;
        }

        @NonNull
        public String getId() {
            return id;
        }

        @NonNull
        public String getNote() {
            return note;
        }

        @NonNull
        public String getSourceFile() {
            return sourceFile;
        }

        public int getStartOffset() {
            return startOffset;
        }

        @NonNull
        public String getText() {
            return text;
        }

        @Override
        public int hashCode() {
            return Objects.hash(id);
        }

        public void setNote(@NonNull final String note) {
            this.note = note;
        }
    }
}
