/*
 * Saves a text widget's book, main position, which page is current, and the secondary page's model
 * id and position into a Parcel, and restores them when the view's state is recreated. The Parcel
 * constructor must read the fields in exactly the order writeToParcel writes them.
 */
package org.zenvovel.text.widget;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import app.book.Book;
import app.book.BookCodec;
import app.textcache.FixedPosition;
import app.textcache.Position;

/** What the widget shows, kept over a restart: the book, its place, and the note open on top, if any. */
public final class TextWidgetState extends View.BaseSavedState {
    public final Book book;
    public final Position position;
    public final boolean isMain;
    public final String modelId;
    public final Position secondaryPosition;

    public TextWidgetState(Parcelable superState, TextWidget widget) {
        super(superState);
        book = widget.getCurrentBookDescription();
        position = widget.getPageByType(TextWidget.PageType.main);
        isMain = widget.isMainPageCurrent();
        // Null when the secondary page has no book index.
        modelId = widget.secondaryPage.getBookIndex() != null ? widget.secondaryPage.getBookIndex().modelId : null;
        secondaryPosition = widget.getPageByType(TextWidget.PageType.secondary);
    }

    private TextWidgetState(Parcel in) {
        super(in);
        book = new BookCodec().decode(in.readString());
        position = readPosition(in);
        isMain = in.readInt() != 0;
        modelId = in.readString();
        secondaryPosition = readPosition(in);
    }

    private static Position readPosition(Parcel in) {
        // A position is a presence flag followed by paragraph, word and character. Java evaluates
        // arguments left to right, so they come back in the order they were written. A restored
        // position is always a FixedPosition, whatever type was saved.
        return in.readInt() != 0 ? new FixedPosition(in.readInt(), in.readInt(), in.readInt()) : null;
    }

    private static void writePosition(Parcel out, Position position) {
        out.writeInt(position != null ? 1 : 0);
        if (position != null) {
            out.writeInt(position.getParagraph());
            out.writeInt(position.getWord());
            out.writeInt(position.getCharacter());
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // A missing book is written as a null string.
        out.writeString(book != null ? new BookCodec().encode(book) : null);
        writePosition(out, position);
        // The boolean is written as the int 1 or 0, because it is read back with readInt.
        out.writeInt(isMain ? 1 : 0);
        out.writeString(modelId);
        writePosition(out, secondaryPosition);
    }

    /**
     * The Parcelable framework looks up this static field to rebuild the state.
     */
    public static final Parcelable.Creator<TextWidgetState> CREATOR = new Parcelable.Creator<TextWidgetState>() {
        @Override
        public TextWidgetState createFromParcel(Parcel in) {
            return new TextWidgetState(in);
        }

        @Override
        public TextWidgetState[] newArray(int size) {
            return new TextWidgetState[size];
        }
    };
}
