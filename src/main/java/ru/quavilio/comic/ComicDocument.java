/*
 * Holds one open comic: the archive reader chosen from the extension given at construction, the
 * page-size map that ComicCore.getPageSize fills, and a list of at most four decoded page bitmaps,
 * oldest first. ComicCore locks on this object for most access, so the list and the map themselves
 * are not synchronized. close only recycles the cached bitmaps, while ComicCore.closeDocument also
 * closes the archive.
 */
package ru.quavilio.comic;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.quavilio.comic.archive.Comic7z;
import ru.quavilio.comic.archive.ComicArchive;
import ru.quavilio.comic.archive.ComicRar;
import ru.quavilio.comic.archive.ComicTar;
import ru.quavilio.comic.archive.ComicZip;
import ru.quavilio.common.Document;
import ru.quavilio.util.Size;

public class ComicDocument implements Document {

    private final String fileName;
    private final Map<Integer, Size> sizePages = new HashMap<>();
    private ComicArchive archive;
    /**
     * Kept in insertion order, so index 0 is always the oldest page.
     */
    private final List<BitmapPage> bitmaps = new ArrayList<>();

    @Override
    public void close() {
        // Bitmaps are recycled but left in the list, so bitmap() can still return them;
        // renderPageBitmap checks isRecycled before drawing.
        for (BitmapPage bitmapPage : bitmaps) {
            Bitmap bitmap = bitmapPage.bitmap();
            if (bitmap != null && !bitmap.isRecycled())
                bitmap.recycle();
        }
    }

    public void addBitmap(Bitmap bitmap, int page) {
        // Once four pages are held, the oldest is recycled and removed before the new one is
        // appended; with pages 1, 2, 3 and 4 cached, adding 5 leaves 2, 3, 4 and 5. Indexes
        // already in the list are not checked, so a page can appear twice.
        if (bitmaps.size() > 3) {
            // keep only a few decoded pages, dropping the oldest one
            Bitmap oldest = bitmaps.get(0).bitmap();
            if (oldest != null && !oldest.isRecycled())
                oldest.recycle();
            bitmaps.remove(0);
        }
        bitmaps.add(new BitmapPage(page, bitmap));
    }

    public Bitmap bitmap(int page) {
        // A linear scan that returns the first entry for the page, or null when the page is not
        // cached.
        for (BitmapPage bitmapPage : bitmaps) {
            if (bitmapPage.page() == page)
                return bitmapPage.bitmap();
        }
        return null;
    }

    public String getFileName() {
        return fileName;
    }

    public ComicDocument(String filename, String fileExtension) {
        fileName = filename;

        // Any other extension, including an empty one, leaves archive null, which
        // ComicCore.newDocument takes as a failed open.
        switch (fileExtension) {
            case Utils.FILE_EXTENSION_CBZ:
                archive = new ComicZip();
                break;
            case Utils.FILE_EXTENSION_CBR:
                archive = new ComicRar();
                break;
            case Utils.FILE_EXTENSION_CB7:
                archive = new Comic7z();
                break;
            case Utils.FILE_EXTENSION_CBT:
                archive = new ComicTar();
                break;
        }
    }

    @Override
    public long nativeDoc() {
        return 0;
    }

    @Override
    public void setNativeDoc(long nativePtr) {

    }

    public boolean isMeta() {
        return true;
    }

    public Map<String, String> meta() {
        return null;
    }

    public void resetMeta() {

    }

    public boolean isDeleted() {
        return false;
    }

    public void setDeleted(boolean isDelete) {

    }

    public Uri uri() {
        return null;
    }

    public Size size(int pageIndex) {
        return null;
    }

    public Map<Integer, Size> sizePages() {
        return sizePages;
    }

    public void addSize(int page, Size size) {

    }

    public ComicArchive archive() {
        return archive;
    }

}
