/*
 * FileFilter for browsing books: directories always pass, and other files pass when their
 * lowercased name ends with one of the given extensions.
 */
package app.ebook.util;

import java.io.File;
import java.io.FileFilter;

/** Accepts folders, so that walkers recurse into them, and files with one of the extensions. */
public class BookFileFilter implements FileFilter {

    public final String[] extensions;

    public BookFileFilter(String[] extensions) {
        this.extensions = extensions;
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return true;
        }
        // Only the name is lowercased, so extensions must be given in lowercase: "Book.FB2"
        // matches ".fb2" but never ".FB2".
        String name = file.getName().toLowerCase();
        for (String extension : extensions) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
