package com.sketchpunk.jniunrar;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the native RAR library the comic reader calls (not to be had here): the two called
 * members, reading through junrar. Both answer null when the file is not a RAR or cannot be read,
 * so the callers fall back to reading it as a ZIP.
 */
public class unrar {

    /** Names of the file entries whose names end with one of the comma-separated extensions. */
    public static String[] getEntries(String path, String extCsv) {
        try (Archive archive = new Archive(new File(path))) {
            String[] exts = extCsv.toLowerCase(Locale.ROOT).split(",");
            List<String> names = new ArrayList<>();
            for (FileHeader header : archive.getFileHeaders()) {
                String lower = header.getFileName().toLowerCase(Locale.ROOT);
                for (String ext : exts) {
                    if (!header.isDirectory() && lower.endsWith(ext)) {
                        names.add(header.getFileName());
                        break;
                    }
                }
            }
            return names.toArray(new String[0]);
        } catch (Exception e) {
            return null;
        }
    }

    /** The unpacked bytes of the named entry. */
    public static byte[] extractEntryToArray(String path, String entry) {
        try (Archive archive = new Archive(new File(path))) {
            for (FileHeader header : archive.getFileHeaders()) {
                if (header.getFileName().equals(entry)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    archive.extractFile(header, out);
                    return out.toByteArray();
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
