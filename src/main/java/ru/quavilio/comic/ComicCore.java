/*
 * Serves comic archives through DocumentCore. newDocument picks an archive reader by file
 * extension and, if that fails, by file signature. getPageSize reads each page image's bounds and
 * caches them in the document, openPage decodes the full image into the document's small bitmap
 * cache, and renderPageBitmap scales that bitmap into the caller's tile. getPageSize must run for
 * a page before openPage or rendering, since both read the cached size. Most methods lock on the
 * document object, and text, links, metadata and saving return fixed or empty results.
 */
package ru.quavilio.comic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.quavilio.common.Document;
import ru.quavilio.common.DocumentCore;
import ru.quavilio.common.DocumentMeta;
import ru.quavilio.common.PageLetter;
import ru.quavilio.common.PageLink;
import ru.quavilio.common.SaveResult;
import ru.quavilio.common.SearchResult;
import ru.quavilio.common.TocItem;
import ru.quavilio.util.Size;

import state.SharedState;

public class ComicCore implements DocumentCore {
    private static final String TAG = "ru.quavilio.comic.ComicCore";

    public ComicCore(Context context) {
    }

    @Override
    public void closeDocument(Document doc) {
        // The archive is non-null for every document newDocument returns, so archive().close() is
        // reached only on an opened reader for those documents.
        synchronized (doc) {
            ComicDocument comicDocument = (ComicDocument) doc;
            comicDocument.archive().close();
            comicDocument.close();
        }
    }

    @Override
    public List<SearchResult> findWord(String word, Document doc, int startPage, int endPage, int limit) {
        synchronized (doc) {
            return new ArrayList<>();
        }
    }

    public boolean isMetaKeyExist(Document doc, String key) {
        return false;
    }


    @Override
    public List<PageLetter> getPageLetters(Document doc, int pageIndex) {
        synchronized (doc) {
            return new ArrayList<>();
        }
    }

    @Override
    public List<PageLink> getPageLinks(Document doc, int pageIndex) {
        synchronized (doc) {
            return new ArrayList<>();
        }
    }

    @Override
    public Point mapPageCoordsToDevice(Document doc, int pageIndex, int startXCoords, int startYCoord, int sizeX, int sizeY, int rotation, double x, double y) {
        return new Point(0, 0);
    }

    public RectF mapRectToDevice(Document doc, int pageIndex, int startXCoords, int startYCoord, int sizeX, int sizeY, int rotation, RectF rect) {
        return new RectF(0f, 0f, 1f, 1f);
    }

    @Override
    public Size getPageSize(Document doc, int pageIndex) {
        ComicDocument comicDoc = (ComicDocument) doc;
        synchronized (doc) {
            // Once a page's size is found, later calls return it without opening the archive.
            Size size = comicDoc.sizePages().get(pageIndex);
            if (size != null)
                return size;
            InputStream stream = comicDoc.archive().extractImage(pageIndex);
            if (stream != null) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // inJustDecodeBounds makes decodeStream read only the image header: it returns no
                // bitmap but fills outWidth and outHeight, leaving both at -1 if the header can't
                // be decoded.
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(stream, null, opt);
                size = new Size(opt.outWidth, opt.outHeight);
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
            // size is null only when the cache missed and the archive gave no stream; then nothing
            // is cached and the caller gets null.
            if (size != null)
                comicDoc.sizePages().put(pageIndex, size);

            return size;
        }
    }


    @Override
    public void renderPageBitmap(Document doc, Bitmap bitmap, int pageIndex, int startX, int startY, int drawSizeHor, int drawSizeVer, byte[] calibrateSettings) {
        synchronized (doc) {
            // openPage inside the nine-argument overload locks the same document again, which Java
            // monitors allow for the thread already holding it.
            renderPageBitmap(doc, bitmap, pageIndex, startX, startY, drawSizeHor, drawSizeVer, false, calibrateSettings);
        }
    }

    @Override
    public void renderPageBitmap(Document doc, Bitmap bitmap, int pageIndex, int startX, int startY, int drawSizeHor, int drawSizeVer, boolean annot, byte[] calibrateSettings) {
        openPage(doc, pageIndex);
        ComicDocument comicDoc = (ComicDocument) doc;


        // Dereferenced below, so getPageSize must already have cached this page.
        Size size = comicDoc.sizePages().get(pageIndex);
        Bitmap bitmapPage = comicDoc.bitmap(pageIndex);
        if (bitmapPage != null && !bitmapPage.isRecycled()) {
            if (bitmap != null && !bitmap.isRecycled()) {
                Canvas canvas = new Canvas(bitmap);

                // Gives page pixels per target pixel on each axis. startX and startY place the
                // page's left and top edges relative to the tile, so negative values mean the tile
                // starts inside the page. For example, a 2000-pixel-wide page drawn 1000 wide
                // gives hor 2, and with startX -100 and a 500-pixel tile the source spans page x
                // 200 to 1200.
                float hor = size.width / (float) drawSizeHor;
                float ver = size.height / (float) drawSizeVer;

                Rect src = new Rect((int) (-startX * hor), (int) (-startY * ver),
                        (int) ((bitmap.getWidth() + -startX) * hor), (int) ((bitmap.getHeight() + -startY) * ver)
                );

                // The source region is scaled to fill the whole target bitmap; openPage decodes
                // with default options, so bitmapPage has the image's full resolution.
                canvas.drawBitmap(bitmapPage, src, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Paint(Paint.ANTI_ALIAS_FLAG));
            }
        }

    }

    /**
     * Saving never succeeds for comics: it always reports FILE_ERROR and ignores savePath.
     */
    public SaveResult save(Document nativeDoc, String savePath) {
        return SaveResult.FILE_ERROR;
    }

    @Override
    public String getMetaText(Document nativeDoc, String title) {
        return "";
    }

    @Override
    public List<String> getMetaAllKeys(Document nativeDoc) {
        return new ArrayList<>();
    }

    public int setMetaText(Document nativeDoc, String title, String text) {
        return 0;
    }

    public int removeMetaText(Document nativeDoc, String title) {
        return -1;
    }

    public boolean isCanHaveMeta(Document nativeDoc) {
        return false;
    }


    @Override
    public int getPageCount(Document doc) {
        synchronized (doc) {
            return ((ComicDocument) doc).archive().countPages();
        }
    }


    @Override
    public List<TocItem> getTableOfContents(Document doc) {
        synchronized (doc) {
            return new ArrayList<>();
        }
    }

    @Override
    public DocumentMeta getDocumentMeta(Document document) {
        synchronized (document) {
            // Every document gets a new DocumentMeta built from the same two fixed strings.
            return new DocumentMeta("T", "A");
        }
    }


    @Override
    public boolean isPageVertical(Document doc, int pageIndex) {
        synchronized (doc) {
            return false;
        }
    }


    @Override
    public Document newDocument(String fileName, Uri docUri, ParcelFileDescriptor descriptor, String password) {

        // Before each open, the items of the shared state held in this static field are emptied
        // when the field is set; they must be a Set or the cast throws.
        SharedState sharedState = com.google.android.play.core.appupdate.b_2.u;
        if (sharedState != null) {
            ((Set) sharedState.items).clear();
        }

        String ext = Utils.getExt(fileName);
        // An unrecognized extension leaves archive null, which the check below treats as failure
        // instead of dereferencing it.
        ComicDocument comicDocument = new ComicDocument(fileName, ext);
        boolean initialized;
        synchronized (comicDocument) {
            initialized = comicDocument.archive() != null && comicDocument.archive().initialize(fileName);
        }
        if (initialized) {
            synchronized (comicDocument) {
                return comicDocument;
            }
        }

        // the extension did not open the file, try the type given by its signature
        ext = Utils.getExtByMagicBytes(fileName);
        // For example, a RAR file named book.cbz first gets a ComicZip; if its initialize returns
        // false, the signature matches FILE_SIGNATURE_RAR and a second document gets a ComicRar.
        // An unknown signature yields an empty extension, a null archive and a null result.
        comicDocument = new ComicDocument(fileName, ext);

        synchronized (comicDocument) {
            if (comicDocument.archive() != null && comicDocument.archive().initialize(fileName)) {
                return comicDocument;
            } else return null;

        }
    }

    @Override
    public long openPage(Document doc, int pageIndex) {
        synchronized (doc) {
            ComicDocument comicDoc = (ComicDocument) doc;
            // Decodes only on a cache miss; because ComicDocument keeps at most four bitmaps, a
            // page evicted earlier is decoded again here.
            if (comicDoc.bitmap(pageIndex) == null) {
                Size size = comicDoc.sizePages().get(pageIndex);
                InputStream stream = comicDoc.archive().extractImage(pageIndex);
                if (stream != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Relies on getPageSize having cached this page's size first. Otherwise size is
                    // null.
                    Bitmap pageBitmap = BitmapFactory.decodeStream(stream, new Rect(0, 0, size.width, size.height), options);
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }

                    // May recycle and drop the oldest cached page to make room.
                    comicDoc.addBitmap(pageBitmap, pageIndex);
                }
            }
        }
        // Always returns 0, whether or not a page was decoded.
        return 0;
    }

}
