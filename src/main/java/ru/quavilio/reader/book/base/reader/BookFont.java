/*
 * Describes a font file by name, path and type, and turns it into an Android Typeface on request,
 * falling back to Typeface.DEFAULT. It is Serializable and compares by all three fields.
 */
package ru.quavilio.reader.book.base.reader;

import android.graphics.Typeface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

import java.io.File;
import java.io.Serializable;

import unnamed.Base;
import unnamed.FontType;

public final class BookFont extends Base implements Serializable {

    private static final long serialVersionUID = 4001L;

    private final String name;
    private final String filepath;
    private final FontType type;

    public BookFont(@NonNull final String name,
                    @NonNull final String filepath,
                    @NonNull final FontType type) {
        super(0);
        this.name = name;
        this.filepath = filepath;
        this.type = type;
    }

    @Override
    public final boolean equals(@Nullable final Object object) {
        if (object instanceof BookFont) {
            final BookFont font = (BookFont) object;
            return Objects.equals(name, font.name)
                    && Objects.equals(filepath, font.filepath)
                    && Objects.equals(type, font.type);
        }
        return false;
    }

    @NonNull
    public String filepath() {
        return filepath;
    }

    @NonNull
    public Typeface getTypeface() {
        // Returns Typeface.DEFAULT when the file does not exist and also when anything at all is
        // thrown while loading, since Throwable covers errors as well as exceptions. Nothing is
        // cached, so each call checks and reads the file again.
        try {
            final File file = new File(filepath);
            if (!file.exists()) return Typeface.DEFAULT;
            return Typeface.createFromFile(file);
        } catch (Throwable t) {
            return Typeface.DEFAULT;
        }
    }

    @Override
    public final int hashCode() {
        // Folds the same three fields as equals with the multiply-by-31 scheme, so equal fonts
        // hash alike.
        return (Objects.hashCode(name) * 31 + Objects.hashCode(filepath)) * 31 + Objects.hashCode(type);
    }

    @NonNull
    public String name() {
        return name;
    }

    @NonNull
    @Override
    public final String toString() {
        return "BookFont[name=" + name
                + ", filepath=" + filepath
                + ", type=" + type + "]";
    }

    @NonNull
    public FontType type() {
        return type;
    }
}
