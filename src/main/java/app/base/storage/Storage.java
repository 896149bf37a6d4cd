/*
 * Wraps the app's private files directory path, taken from Context.getFilesDir, so other code can
 * build files under one base path without needing a Context.
 */
package app.base.storage;

import android.content.Context;

/** The app's own folder for the files the text side shares (the table of contents). */
public final class Storage {
    public final String basePath;

    public Storage(String basePath) {
        this.basePath = basePath;
    }

    public static Storage from(Context context) {
        return new Storage(context.getFilesDir().getPath());
    }

    public String getBasePath() {
        return basePath;
    }
}
