/*
 * Reads comic pages from a zip file with java.util.zip.ZipFile, which keeps the archive open from
 * initialize until close. initialize lists the non-directory entries whose lowercased names end in
 * an image extension. extractImage looks up the stored name and returns the archive's own entry
 * stream, so that stream can only be used until close is called.
 */
package ru.quavilio.comic.archive;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ComicZip implements ComicArchive
{
    private final List<String> mPages;
    private ZipFile mArchive;

    public ComicZip() {
        mPages = new ArrayList<String>();
    }

    public void close()
    {
        try {
            // Calling close before a successful initialize leaves mArchive null; the resulting
            // exception is swallowed along with any I/O error.
            mArchive.close();
        } catch (Exception e) {
        }
    }

    @Override
    public int countPages()
    {
        return mPages.size();
    }

    public InputStream extractImage(int page)
    {
        final String image = mPages.get(page);
        ZipEntry entry;
        InputStream is = null;
        try {
            entry = mArchive.getEntry(image);
            is = mArchive.getInputStream(entry);
        } catch (IOException e) {
            // On an I/O error the stack trace is printed and null is returned.
            e.printStackTrace();
        }
        return is;
    }

    @Override
    public boolean initialize(String file)
    {
        mPages.clear();
        final String[] image_extensions = new String[] {".jpg", ".gif", ".png", ".jpeg"};

        try {
            mArchive = new ZipFile(file);
            final Enumeration<? extends ZipEntry> entries = mArchive.entries();

            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                // The name is lowercased only for matching; the original name is stored because
                // getEntry needs it exactly.
                final String name = entry.getName().toLowerCase(Locale.getDefault());
                for (String extension : image_extensions) {
                    if (name.endsWith(extension)) {
                        mPages.add(entry.getName());
                    }
                }
            }
        } catch (IOException e) {
            // Archive could not be opened or read
            return false;
        }

        if (!mPages.isEmpty()) {
            return true;
        } else {
            // No pages found in zip file
            return false;
        }
    }
}
