/*
 * Wraps a native PDF library behind IPdfCore by casting each DocumentHandle to PdfDocument and
 * passing its native document pointer, or a page pointer cached in its nativePagesPtr map under
 * the page index, to a native method. Native calls are made under one static lock shared by every
 * instance, so the library is entered by one thread at a time. Most page queries only see pages
 * already opened through openPage or createFormBitmap, and otherwise fall back to 0, false, empty
 * lists or a logged exception. Interactive form state sits in PdfDocument.forms as one PdfForm per
 * page, holding a native form handle and the bitmap that touch, key and combo box calls draw into.
 * save, deletePage and closeDocument bracket or tear down those forms around changes to the native
 * document, and pixel sizes use the screen density read at construction.
 */
package ru.quavilio.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.quavilio.common.DocBookmark;
import ru.quavilio.common.FindWord;
import ru.quavilio.common.DocLetter;
import ru.quavilio.common.DocLink;
import ru.quavilio.common.DocumentMeta;
import ru.quavilio.common.SaveResult;
import ru.quavilio.common.DocumentHandle;
import ru.quavilio.util.Size;

public class PdfCore implements IPdfCore
{
    private static final String TAG = PdfCore.class.getName();
    /**
     * Together with FD_FIELD_NAME, names the private int field that getNumFd reads by reflection
     * to get the raw descriptor number.
     */
    private static final Class FD_CLASS = FileDescriptor.class;
    private static final String FD_FIELD_NAME = "descriptor";

    
    /**
     * Return codes of the native touch, double touch and combo box calls, which result() turns
     * into TouchFormResult values; normal (0) has no branch of its own and so maps to UNKNOWN.
     */
    private final int normal = 0;
    private final int touch = 1;
    private final int keyboard = 2;
    private final int combobox = 3;

    

    

    
    

    private native long nativeOpenDocument(int fd, String password);

    private native void nativeCloseDocument(long docPtr);

    private native void nativeBeforeClosePage(long pagePtr);

    private native void nativeAfterOpenPage(long pagePtr, Bitmap formFillBitmap);

    private native int nativeGetPageCount(long docPtr);

    private native Size nativeGetPageSizeByIndex(long docPtr, int pageIndex, int dpi);

    private native void nativeRenderPage(long pagePtr, Surface surface,
                                         int dpi, int startX, int startY,
                                         int drawSizeHor, int drawSizeVer, boolean renderAnnot);

    private native void nativeRenderPageBitmap(long pagePtr, Bitmap bitmap,
                                         int dpi, int startX, int startY,
                                         int drawSizeHor, int drawSizeVer, boolean renderAnnot, byte[] buffer);

    private native String nativeGetDocumentMetaText(long docPtr, String tag);

    private native int nativeGetPageWidthPixel(long pagePtr, int dpi);

    private native int nativeGetPageHeightPixel(long pagePtr, int dpi);

    private native int nativeGetPageWidthPoint(long pagePtr);

    private native int nativeGetPageHeightPoint(long pagePtr);

    private native long[] nativeGetPageLinks(long pagePtr);

    private native String nativeGetLinkURI(long docPtr, long linkPtr);

    private native Integer nativeGetDestPageIndex(long docPtr, long linkPtr);

    private native RectF nativeGetLinkRect(long linkPtr);

    private native Point nativePageCoordsToDevice(long pagePtr,
                                                  int startX, int startY,
                                                  int sizeX, int sizeY,
                                                  int rotate, double pageX,
                                                  double pageY);

    private native Long nativeGetFirstChildBookmark(long docPtr,
                                                    Long bookmarkPtr);

    private native Long nativeGetSiblingBookmark(long docPtr, long bookmarkPtr);

    private native String nativeGetBookmarkTitle(long bookmarkPtr);

    private native long nativeGetBookmarkDestIndex(long docPtr,
                                                   long bookmarkPtr);

    private native boolean nativePageIsVertical(long pagePtr);

    
    private native int nativeMetaGetKeysCount(long docPtr);

    private native String nativeMetaGetKey(long docPtr, int key);

    private native int nativeMetaSetText(long docPtr, String key, byte[] value);

    private native int nativeMetaRemoveKey(long docPtr, String key);

    private native int nativeIsMetaKeyExist(long docPtr, String key);

    private native long[] nativeLoadPages(long docPtr, int fromIndex, int toIndex);

    private native long nativeLoadPage(long docPtr, int index);

    private native long nativeReloadPage(long docPtr, long pagePtr, int index);

    private native void nativeClosePage(long pagePtr);

    private native void nativeClosePages(long[] pagePtr);

    private native int nativeIsFileExist(String path);

    private native int nativeSaveFile(long docPtr, String path);

    private native int nativeDeletePage(long docPtr, int pageIndex);

    private native long nativeOpenLetters(long pagePtr);

    private native void nativeCloseLetters(long lettersPtr);

    private native int nativeCountLetters(long lettersPtr);

    private native int nativeTextGroup(long lettersSheet, int letterIndex);

    private native RectF nativeTextRect(long lettersSheet, int letterIndex);

    private native long nativeTextSymbol(long lettersSheet, int letterIndex);

    private native long nativeBeginFormBitmap(long docPtr, long pagePtr, int width, int height);

    private native void nativeEndFormBitmap(long pagePtr);

    private native int nativeOnTouch(long formPtr, int type, float x, float y, Bitmap bitmap);

    private native int nativeOnDoubleTouch(long formPtr, float x, float y, Bitmap bitmap);

    private native String nativeCurrentWord();

    private native int nativeCurrentLimitChar();

    private native int nativeCurrentCursorPosition();

    private native int nativeOnEnterChar(long formPtr, int code, Bitmap bitmap);

    private native void nativeShowCursor(long formPtr, int key, Bitmap bitmap);

    private native int nativeComboBoxSetIndex(long formPtr, int option, Bitmap bitmap);

    private native int nativeComboBoxWordsCount();

    private native String nativeComboBoxWordsWord(int index);

    private native long nativeOpenFindWord(long pagePtr, byte[] text, int flag, int startIndex);

    private native void nativeCloseFindWord(long findPtr);

    private native int nativeCountFindWord(long findPtr);

    private native int nativeIndexFindWord(long findPtr, int index);

    private native RectF nativeRectFindWord(long findPtr, int index);

    private native String nativeBeforeFindWord(long findPtr, int index);

    private native String nativeAfterFindWord(long findPtr, int index);

    private native int nativePutStamp(long docPtr, int pageIndex, Bitmap bitmap, float left, float top, float right, float bottom);

    private native int nativeClearStamps(long docPtr, int pageIndex);

    private native int nativeUpdateFormBitmap(long formPtr, Bitmap bitmap, int left, int top, int right, int bottom);

    

    private Object Letter;

    
    /**
     * Static, so every PdfCore instance shares it; all methods below synchronize on it, and
     * because Java monitors are reentrant, nested calls such as deletePage calling getPageCount do
     * not deadlock.
     */
    private static final Object lock = new Object();

    /**
     * If the library fails to load, the error is only logged; the class still loads, and the first
     * native method call then throws UnsatisfiedLinkError.
     */
    static
    {
        try
        {
            System.loadLibrary("atpdf");
        } catch (UnsatisfiedLinkError e)
        {
            Log.e(TAG, "Native libraries failed to load - " + e);
            
        }
    }

    /**
     * Screen density in dots per inch, for example 480 on an xxhdpi device, used for every
     * point-to-pixel conversion in this class.
     */
    private final int mCurrentDpi;

    public PdfCore(Context context)
    {
        mCurrentDpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Cached after the first successful lookup, so later calls skip getDeclaredField and
     * setAccessible.
     */
    private static Field
            mFdField = null;

    // Reads the raw int descriptor from the private field of java.io.FileDescriptor
    private static int getNumFd(ParcelFileDescriptor fdDoc)
    {
        // Any reflection failure yields -1, which newDocument still hands to nativeOpenDocument as
        // the descriptor.
        try
        {
            if (mFdField == null)
            {
                mFdField = FD_CLASS.getDeclaredField(FD_FIELD_NAME);
                // The field is private in java.io.FileDescriptor, so it must be made accessible
                // before getInt can read it.
                mFdField.setAccessible(true);
            }
            // Reads the number held by the ParcelFileDescriptor itself without duplicating it, so
            // the native side uses a descriptor that the ParcelFileDescriptor still owns.
            return mFdField.getInt(fdDoc.getFileDescriptor());
        } catch (NoSuchFieldException | IllegalAccessException e)
        {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public long openPage(DocumentHandle handle, int pageIndex)
    {
        return openPageInternal(handle, pageIndex);
    }

    /**
     * Loads one page and records its pointer under pageIndex so the size, render, link and form
     * methods can find it; on IllegalStateException from native code it returns 0 and leaves the
     * map unchanged.
     */
    private long openPageInternal(DocumentHandle handle, int pageIndex)
    {
        synchronized (lock)
        {
            long page;
            PdfDocument pdfDocument = (PdfDocument) handle;
            try
            {
                page = nativeLoadPage(pdfDocument.nativeDocPtr, pageIndex);
            } catch (IllegalStateException e)
            {
                e.printStackTrace();
                return 0;
            }

            pdfDocument.nativePagesPtr.put(pageIndex, page);
            return page;
        }
    }

    /**
     * Loads a range of pages in one native call and stores the returned pointers under consecutive
     * indices from fromIndex; for example, fromIndex 2 and toIndex 4 with three pointers stores
     * keys 2, 3 and 4, and any pointer past toIndex is returned but not recorded.
     */
    private long[] openPage(PdfDocument pdfDocument, int fromIndex, int toIndex)
    {
        synchronized (lock)
        {
            long[] pages = nativeLoadPages(pdfDocument.nativeDocPtr, fromIndex, toIndex);
            for (long page : pages)
            {
                if (fromIndex > toIndex) break;
                pdfDocument.nativePagesPtr.put(fromIndex, page);
                fromIndex++;
            }
            return pages;
        }
    }

    /**
     * Size in PDF points, independent of dpi; 0 means the page has not been opened, not that it is
     * empty.
     */
    private int getPageWidthPoint(PdfDocument pdfDocument, int pageIndex)
    {
        synchronized (lock)
        {
            Long ptr = pdfDocument.nativePagesPtr.get(pageIndex);
            if (ptr != null)
                return nativeGetPageWidthPoint(ptr);
            else return 0;
        }
    }

    private int getPageHeightPoint(PdfDocument pdfDocument, int pageIndex)
    {
        synchronized (lock)
        {
            Long ptr = pdfDocument.nativePagesPtr.get(pageIndex);
            if (ptr != null)
                return nativeGetPageHeightPoint(ptr);
            else return 0;
        }
    }

    /**
     * Pixel height at mCurrentDpi, so the same page gives larger numbers on denser screens; 0 when
     * the page is not opened.
     */
    private int getPageHeight(PdfDocument pdfDocument, int pageIndex)
    {
        synchronized (lock)
        {
            Long ptr = pdfDocument.nativePagesPtr.get(pageIndex);
            if (ptr != null)
                return nativeGetPageHeightPixel(ptr, mCurrentDpi);
            else return 0;
        }
    }

    private int getPageWidth(PdfDocument pdfDocument, int pageIndex)
    {
        synchronized (lock)
        {
            Long ptr = pdfDocument.nativePagesPtr.get(pageIndex);
            if (ptr != null)
                return nativeGetPageWidthPixel(ptr, mCurrentDpi);
            else return 0;
        }
    }

    /**
     * Renders without annotations by passing false to the full overload.
     */
    private void renderPage(PdfDocument pdfDocument,
                            Surface surface,
                            int pageIndex,
                            int startX, int startY,
                            int drawSizeX, int drawSizeY)
    {
        renderPage(pdfDocument, surface, pageIndex, startX, startY, drawSizeX, drawSizeY, false);
    }

    private void renderPage(PdfDocument pdfDocument, 
                            Surface surface, 
                            int pageIndex, 
                            int startX, int startY,
                            int drawSizeX, int drawSizeY, boolean renderAnnot)
    {
        synchronized (lock)
        {
            try
            {
                // Unboxing a missing map entry throws NullPointerException, which the first catch
                // logs, so rendering a page that was never opened draws nothing and does not
                // throw.
                long page = pdfDocument.nativePagesPtr.get(pageIndex);
                nativeRenderPage(page,
                        surface,
                        mCurrentDpi,
                        startX,
                        startY,
                        drawSizeX,
                        drawSizeY,
                        renderAnnot);
            } catch (
                    NullPointerException e)
            {
                Log.e(TAG, "mContext may be null");
                e.printStackTrace();

            } catch (
                    Exception e)
            {
                Log.e(TAG, "Exception throw from native");
                e.printStackTrace();
            }

        }
    }

    /**
     * Builds the outline depth first: each node is appended, its first child's chain is collected
     * into the node's own child list, and then the next sibling is handled by recursing into the
     * same list. For example, A with children A1 and A2 followed by B gives [A(A1, A2), B].
     * Because siblings also recurse, a long sibling chain deepens the stack; a StackOverflowError
     * is caught and leaves whatever was collected so far.
     */
    private void recursiveGetBookmark(List<DocBookmark> tocItems,
                                      PdfDocument pdfDocument, long bookmarkPtr)
    {
        synchronized (lock)
        {
            try
            {
                String title = nativeGetBookmarkTitle(bookmarkPtr);
                long pageIdx = nativeGetBookmarkDestIndex(
                        pdfDocument.nativeDocPtr, bookmarkPtr);

                DocBookmark pdfBookmark = new DocBookmarkPdf(title, pageIdx,
                        bookmarkPtr);

                tocItems.add(pdfBookmark);

                Long child = nativeGetFirstChildBookmark(
                        pdfDocument.nativeDocPtr, bookmarkPtr);

                if (child != null)
                    recursiveGetBookmark(pdfBookmark.getChildren(), pdfDocument, child);
                child = nativeGetSiblingBookmark(pdfDocument.nativeDocPtr, bookmarkPtr);

                if (child != null)
                {
                    recursiveGetBookmark(tocItems, pdfDocument, child);
                }
            } catch (StackOverflowError e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Accepts a string that starts with a letter or underscore, followed by letters, digits or
     * underscores, and matches must cover the whole string: "Title" and "_x1" pass, while "1abc",
     * "Mod-Date" and the empty string fail.
     */
    private boolean checkTag(String tag)
    {
        return tag.matches("[A-Za-z_]+\\w*");
    }

    @Override
    public boolean isPageVertical(DocumentHandle pdfDocument, int pageIndex)
    {
        synchronized (lock)
        {
            // A page that has not been opened reports false rather than being loaded here.
            Long page = ((PdfDocument) pdfDocument).nativePagesPtr.get(pageIndex);
            if (page == null)
            {
                return false;
            }
            return nativePageIsVertical(page);
        }
    }

    /**
     * Swaps the cached page pointer for the one returned by the native reload, so later renders
     * see changes made to the document; does nothing for a page that is not open. It takes no lock
     * itself and is called only from putStamp and clearStamps, which already hold it.
     */
    private void reloadPage(PdfDocument pdfDocument, int pageIndex)
    {
        Long page = pdfDocument.nativePagesPtr.get(pageIndex);
        if (page != null)
        {
            long newPage = nativeReloadPage(pdfDocument.nativeDocPtr, page, pageIndex);
            pdfDocument.nativePagesPtr.put(pageIndex, newPage);
        }
    }

    /**
     * For example, a native code of 2 becomes KEYBOARD, while 0 or any unlisted code becomes
     * UNKNOWN.
     */
    private TouchFormResult result(int code)
    {
        if (code == keyboard)
            return TouchFormResult.KEYBOARD;
        else if (code == touch)
            return TouchFormResult.TOUCH;
        else if (code == combobox)
            return TouchFormResult.COMBOBOX;
        else return TouchFormResult.UNKNOWN;
    }
    
    @Override
    public DocumentHandle newDocument(String filename, Uri uri, ParcelFileDescriptor originalFile, String password)
    {
        ((Set) com.google.android.play.core.appupdate.b_2.u.c).clear();
        // The handle keeps the ParcelFileDescriptor, whose descriptor number is what the native
        // library opens.
        PdfDocument pdfDocument = new PdfDocument(uri);
        pdfDocument.setFilename(filename);
        pdfDocument.parcelFileDescriptor = originalFile;

        synchronized (lock)
        {
            try
            {
                // getNumFd can return -1, in which case the native open receives -1 as its
                // descriptor.
                pdfDocument.nativeDocPtr = nativeOpenDocument(
                        getNumFd(originalFile),
                        password);
            } catch (RuntimeException e)
            {
                com.google.android.play.core.appupdate.b_2.u.e(pdfDocument, e.getMessage(), true);
                // Any RuntimeException from the native open gives null instead of a handle, so
                // callers must check the result.
                return null;
            }
        }

        return pdfDocument;
    }

    /**
     * Reads eight standard document information keys, from Title through ModDate, each through the
     * same native text lookup; the tags are fixed, so checkTag is not applied here.
     */
    @Override
    public DocumentMeta getDocumentMeta(DocumentHandle pdfDoc)
    {
        synchronized (lock)
        {
            PdfDocument document = (PdfDocument) pdfDoc;
            String tagTitle = "Title";
            String tagAuthor = "Author";
            String title = nativeGetDocumentMetaText(document.nativeDocPtr, tagTitle);
            String author = nativeGetDocumentMetaText(document.nativeDocPtr, tagAuthor);
            DocMetaPdf documentMeta = new DocMetaPdf(title, author);
            documentMeta.setSubject(nativeGetDocumentMetaText(document.nativeDocPtr, "Subject"));
            documentMeta.setKeywords(nativeGetDocumentMetaText(document.nativeDocPtr, "Keywords"));
            documentMeta.setCreator(nativeGetDocumentMetaText(document.nativeDocPtr, "Creator"));
            documentMeta.setProducer(nativeGetDocumentMetaText(document.nativeDocPtr, "Producer"));
            documentMeta.setCreationDate(nativeGetDocumentMetaText(document.nativeDocPtr, "CreationDate"));
            documentMeta.setModDate(nativeGetDocumentMetaText(document.nativeDocPtr, "ModDate"));

            return documentMeta;
        }
    }

    @Override
    public List<String> getMetaAllKeys(DocumentHandle pdfDoc)
    {
        List<String> keys = new ArrayList<>();
        synchronized (lock)
        {

            PdfDocument document = ((PdfDocument) pdfDoc);
            // Keys are fetched by position, from 0 up to the count the native side reports.
            int count = nativeMetaGetKeysCount(document.nativeDocPtr);
            for (int k = 0; k < count; k++)
            {
                keys.add(nativeMetaGetKey(document.nativeDocPtr, k));
            }
            return keys;
        }
    }
    
    @Override
    public int getPageCount(DocumentHandle document)
    {
        synchronized (lock)
        {
            try
            {
                // On a native RuntimeException, the error is passed on and 1 is returned instead
                // of a real count; deletePage relies on this value for its range check.
                return nativeGetPageCount(((PdfDocument) document).nativeDocPtr);
            } catch (RuntimeException e)
            {
                com.google.android.play.core.appupdate.b_2.u.e(document, e.getMessage(), false);
            }
            return 1; 
        }
    }

    @Override
    public Size getPageSize(DocumentHandle document, int pageIndex)
    {
        synchronized (lock)
        {
            try
            {
                // Works from the document pointer and page index, so the page does not need to be
                // opened first; failure gives a 0 by 0 size.
                return nativeGetPageSizeByIndex(
                        ((PdfDocument) document).nativeDocPtr, pageIndex, mCurrentDpi);
            } catch (RuntimeException e)
            {
                com.google.android.play.core.appupdate.b_2.u.e(document, e.getMessage(), true);
                return new Size(0, 0);
            }
        }
    }

    @Override
    public void renderPageBitmap(DocumentHandle document, Bitmap bitmap,
                                 int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY, byte[] preallocated)
    {
        renderPageBitmap(document, bitmap, pageIndex, startX, startY, drawSizeX, drawSizeY, false, preallocated);
    }

    @Override
    public void renderPageBitmap(DocumentHandle document, Bitmap bitmap,
                                 int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY, boolean renderAnnot, byte[] preallocated)
    {
        synchronized (lock)
        {
            PdfDocument pdfDocument = (PdfDocument) document;
            try
            {
                byte[] buffer = preallocated;
                // An RGB_565 target with no caller-supplied buffer gets a scratch array of width
                // times height times 3 bytes, for example 1080 by 1920 giving 6,220,800 bytes,
                // allocated on every call; passing preallocated avoids that. Other configs with no
                // preallocated buffer pass null.
                if (buffer == null && bitmap.getConfig() == Bitmap.Config.RGB_565)
                {
                    int bpp = 3;
                    buffer = new byte[bitmap.getWidth() * bitmap.getHeight() * bpp];
                }
                // A page that was never opened fails to unbox here, and the NullPointerException
                // is logged below.
                long page = pdfDocument.nativePagesPtr.get(pageIndex);
                nativeRenderPageBitmap(page,
                        bitmap,
                        mCurrentDpi,
                        startX, startY,
                        drawSizeX,
                        drawSizeY,
                        renderAnnot,
                        buffer
                );
            } catch (NullPointerException e)
            {
                Log.e(TAG, "mContext may be null");
                e.printStackTrace();

            } catch (
                    Exception e)
            {
                Log.e(TAG, "Exception throw from native");
                e.printStackTrace();
            } catch (OutOfMemoryError e)
            {
                Log.e(TAG, "Out of memory");
            }
        }
    }

    @Override
    public void closeDocument(DocumentHandle document)
    {
        synchronized (lock)
        {
            PdfDocument pdfDocument = (PdfDocument) document;
            // Form handles are ended first, then every cached page is closed, and only then the
            // document, so nothing is left referring to a closed document.
            for (Map.Entry<Integer, PdfForm> form : pdfDocument.forms.entrySet())
                nativeEndFormBitmap(form.getValue().getFormHandle());
            for (Integer page : pdfDocument.nativePagesPtr.keySet())
                nativeClosePage(pdfDocument.nativePagesPtr.get(page));
            nativeCloseDocument(pdfDocument.nativeDocPtr);
            pdfDocument.close();
        }
    }

    @Override
    public boolean isCanHaveMeta(DocumentHandle pdfDoc)
    {
        // Always true, because every PDF can carry document information entries.
        return true;
    }
    
    @Override
    public String getMetaText(DocumentHandle pdfDoc, String tag)
    {
        // Names rejected by checkTag return null without reaching native code.
        if (!checkTag(tag)) return null;
        synchronized (lock)
        {
            PdfDocument document = (PdfDocument) pdfDoc;
            return nativeGetDocumentMetaText(document.nativeDocPtr, tag);
        }
    }

    @Override
    public int setMetaText(DocumentHandle pdfDoc, String fieldName, String value)
    {
        // Names rejected by checkTag return -1; otherwise the value is sent as UTF-16LE bytes, for
        // example "Ab" as 41 00 62 00, and the native return code is passed back.
        if (!checkTag(fieldName)) return -1;
        synchronized (lock)
        {
            PdfDocument document = (PdfDocument) pdfDoc;
            byte[] val = value.getBytes(StandardCharsets.UTF_16LE);
            return nativeMetaSetText(document.nativeDocPtr, fieldName, val);
        }
    }

    @Override
    public int removeMetaText(DocumentHandle doc, String key)
    {
        synchronized (lock)
        {
            PdfDocument pdfDocument = (PdfDocument) doc;
            // The key is not run through checkTag here, unlike getMetaText and setMetaText.
            return nativeMetaRemoveKey(pdfDocument.nativeDocPtr, key);
        }
    }

    @Override
    public boolean isMetaKeyExist(DocumentHandle doc, String key)
    {
        synchronized (lock)
        {
            PdfDocument pdfDocument = (PdfDocument) doc;
            int exist = nativeIsMetaKeyExist(pdfDocument.nativeDocPtr, key);
            // Only a native result of 1 counts as present; 0, -1 or any other code gives false.
            return (exist == 1);
        }
    }

    @Override
    public SaveResult save(DocumentHandle docHandler, String newName)
    {
        synchronized (lock)
        {
            PdfDocument pdfDocument = (PdfDocument) docHandler;
            // A null newName saves over the original file path.
            String target = newName;

            if (newName != null)
            {
                String[] list = newName.split("/");
                // A bare name without a slash is placed beside the original and gets ".pdf" added
                // if it lacks it, ignoring case: with filename "/sdcard/docs/a.pdf" and newName
                // "b", the target is "/sdcard/docs/b.pdf". A name containing a slash is used as
                // given, with no extension added and no existence check.
                if (list.length == 1)
                {
                    if (!newName.toLowerCase().endsWith(".pdf"))
                        newName = newName.concat(".pdf");
                    list = pdfDocument.getFilename().split("/");

                    list[list.length - 1] = newName;
                    target = TextUtils.join("/", list);
                    // An existing target (1) or one whose existence cannot be determined (-1)
                    // stops the save before anything is written.
                    int exist = nativeIsFileExist(target);
                    if (exist == 1) return SaveResult.FILE_EXIST;
                    else if (exist == -1) return SaveResult.FILE_UNKNOWN;
                } 
            } else target = pdfDocument.getFilename();

            // Every open form is told the page is closing before the document is written, so the
            // save includes the form state as it now stands, and is opened again after it.
            for (Map.Entry<Integer, PdfForm> page : pdfDocument.forms.entrySet())
                nativeBeforeClosePage(page.getValue().getFormHandle());

            // Only a native result of 1 means success; every other value becomes FILE_ERROR.
            int saveResult = nativeSaveFile(pdfDocument.nativeDocPtr, target);

            for (Map.Entry<Integer, PdfForm> page : pdfDocument.forms.entrySet())
            {
                PdfForm form = page.getValue();
                // Forms are reopened with their current bitmaps whether or not the save succeeded,
                // so editing can carry on afterwards.
                nativeAfterOpenPage(form.getFormHandle(), form.getBitmap());
            }

            if (saveResult == 1) return SaveResult.OK;
            return SaveResult.FILE_ERROR;
        }
    }

    @Override
    public void deletePage(IPdfDocument doc, int pageIndex) throws DocumentOutOfPages
    {
        synchronized (lock)
        {
            // The bounds check uses getPageCount, so for a five-page document only indices 0 to 4
            // are accepted.
            int allPages = getPageCount(doc);
            if ((pageIndex < 0) || (pageIndex >= allPages))
                throw new DocumentOutOfPages(String.format("Out of pages %d all %d",
                        pageIndex, allPages));

            PdfDocument pdfDocument = (PdfDocument) doc;

            // Open page indices are recorded before the map is cleared, so the same slots can be
            // reopened after the delete.
            ArrayList<Integer> pages = new ArrayList<>();
            for (Map.Entry<Integer, Long> val : pdfDocument.nativePagesPtr.entrySet())
                pages.add(val.getKey());

            // Open forms are ended and dropped before their pages close, because the delete shifts
            // the index they are kept under.
            for (PdfForm form : pdfDocument.forms.values())
                nativeEndFormBitmap(form.getFormHandle());
            pdfDocument.forms.clear();

            for (Integer page : pages)
                nativeClosePage(pdfDocument.nativePagesPtr.get(page));

            // Every page pointer has just been closed, so the whole map is dropped rather than
            // left with stale entries.
            pdfDocument.nativePagesPtr.clear();

            nativeDeletePage(pdfDocument.nativeDocPtr, pageIndex);

            // Reopens each previously open index that still exists, and each now shows the page
            // that moved into that slot. For example, with pages 3, 4 and 5 open in a six-page
            // document and page 1 deleted, indices 3 and 4 are reloaded and 5 is dropped. Forms
            // are not recreated; createFormBitmap must be called again.
            allPages = getPageCount(doc);
            for (Integer page : pages)
                if (page < allPages)
                {
                    long pagePtr = nativeLoadPage(pdfDocument.nativeDocPtr, page);
                    pdfDocument.nativePagesPtr.put(page, pagePtr);
                }
        }
    }

    @Override
    public void copy(IPdfDocument sourceDocHandle, int pageTo, String targetFilename, List<Integer> pages) throws DocumentOutOfPages
    {
        throw new DocumentOutOfPages("not realized copy method");
    }
    
    @Override
    public boolean onEnterChar(PdfFormData keyboardData)
    {
        synchronized (lock)
        {
            // The key code comes from getData, and true means the native side reported a change; a
            // page without a form gives false.
            PdfForm form = ((PdfDocument) keyboardData.getDocument()).forms.get(keyboardData.getPage());
            if (form != null)
                return nativeOnEnterChar(form.getFormHandle(), keyboardData.getData(), form.getBitmap()) != 0;
            return false;
        }
    }

    @Override
    public void showCursor(PdfFormData data)
    {
        synchronized (lock)
        {
            // Requires a form created by createFormBitmap for that page, because a missing form
            // throws NullPointerException here.
            PdfForm form = ((PdfDocument) data.getDocument()).forms.get(data.getPage());
            nativeShowCursor(form.getFormHandle(), data.getData(), form.getBitmap());
        }
    }

    @Override    
    public List<DocLink> getPageLinks(DocumentHandle pdfDocument, int pageIndex)
    {
        synchronized (lock)
        {
            PdfDocument document = (PdfDocument) pdfDocument;
            List<DocLink> docLinks = new ArrayList<>();
            Long page = document.nativePagesPtr.get(pageIndex);
            // Returns an empty list for a page that has not been opened.
            if (page == null) return docLinks;
            long[] linksPtr = nativeGetPageLinks(page);
            for (long ptr : linksPtr)
            {
                Integer destPageIndex = nativeGetDestPageIndex(document.nativeDocPtr, ptr);
                String uri = nativeGetLinkURI(document.nativeDocPtr, ptr);
                RectF rect = nativeGetLinkRect(ptr);
                // Links without a rectangle, or with neither an internal destination nor a URI,
                // are skipped, so each DocLink has a rectangle and at least one target.
                if (rect == null || (destPageIndex == null && uri == null))
                    continue;
                DocLink docLink = new DocLink(rect, destPageIndex, uri);
                docLinks.add(docLink);
            }
            return docLinks;
        }
    }

    @Override    
    public List<DocBookmark> getTableOfContents(DocumentHandle pdfDocument)
    {
        synchronized (lock)
        {
            PdfDocument document = (PdfDocument) pdfDocument;
            List<DocBookmark> items = new ArrayList<>();
            // Passing null as the parent asks for the first top-level outline entry; a document
            // without an outline gives an empty list.
            Long first = nativeGetFirstChildBookmark(document.nativeDocPtr, null);
            if (first != null)
                recursiveGetBookmark(items, document, first);
            return items;
        }
    }
    
    @Override
    public Point mapPageCoordsToDevice(DocumentHandle pdfDocument, int pageIndex, int sizeX, int sizeY,
                                       int drawSizeHor,
                                       int drawSizeVer,
                                       int rotate, double pageX, double pageY)
    {
        synchronized (lock)
        {
            try
            {
                PdfDocument document = (PdfDocument) pdfDocument;
                Long page = document.nativePagesPtr.get(pageIndex);
                // The sizeX and sizeY arguments go into the native startX and startY positions,
                // and drawSizeHor and drawSizeVer go into its size positions. A page that was
                // never opened throws NullPointerException when unboxed, which yields Point(0, 0).
                return nativePageCoordsToDevice(page, sizeX, sizeY,
                        drawSizeHor, drawSizeVer, rotate, pageX,
                        pageY);
            } catch (NullPointerException e)
            {
                return new Point();
            }
        }
    }

    @Override
    public RectF mapRectToDevice(DocumentHandle pdfDocument, int pageIndex, int startX,
                                 int startY, int sizeX, int sizeY, int rotate, RectF coords)
    {
        synchronized (lock)
        {
            // Maps the top-left and bottom-right corners separately through mapPageCoordsToDevice,
            // and the two mapped points become the corners of the returned rectangle.
            Point leftTop = mapPageCoordsToDevice(
                    pdfDocument, pageIndex,
                    startX, startY,
                    sizeX, sizeY,
                    rotate, coords.left, coords.top);

            Point rightBottom = mapPageCoordsToDevice(
                    pdfDocument, pageIndex,
                    startX, startY,
                    sizeX, sizeY,
                    rotate, coords.right, coords.bottom);
            return new RectF(leftTop.x, leftTop.y, rightBottom.x,
                    rightBottom.y);
        }
    }

    @Override
    public Bitmap createFormBitmap(IPdfDocument document, int pageIndex, Size size)
    {
        synchronized (lock)
        {
            PdfDocument pdfDocument = (PdfDocument) document;
            // A page that is not open yet is opened here, and isClearPageOnReject records that it
            // must be closed again if setting up the form fails, so a failed attempt leaves the
            // map as it was.
            Long ptr = pdfDocument.nativePagesPtr.get(pageIndex);
            boolean isClearPageOnReject = false;
            if (ptr == null)
            {
                ptr = openPageInternal(document, pageIndex);
                if (ptr == 0) return null;
                isClearPageOnReject = true;
            }

            long formPtr = nativeBeginFormBitmap(pdfDocument.nativeDocPtr,
                    ptr, size.width, size.height);
            // The native call signals failure with -1 rather than 0.
            if (formPtr == -1)
            {
                if (isClearPageOnReject)
                {
                    nativeClosePage(ptr);
                    pdfDocument.nativePagesPtr.remove(pageIndex);
                }
                return null;
            }

            Bitmap bitmap = null;

            try
            {
                // The ARGB_8888 bitmap is kept in the PdfForm and also returned, so the later
                // touch, key and update calls draw into the same bitmap the caller displays.
                bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
                PdfForm form = new PdfForm(formPtr, bitmap);
                pdfDocument.forms.put(pageIndex, form);
            } catch (OutOfMemoryError ignored)
            {
                // On allocation failure the native form is ended, and the page is closed only when
                // it was opened by this call.
                nativeEndFormBitmap(formPtr);
                if (isClearPageOnReject)
                    nativeClosePage(pdfDocument.nativePagesPtr.remove(pageIndex));
                return null;
            }

            return bitmap;
        }
    }

    @Override
    public TouchFormResult onDoubleTouch(PdfFormDataPointF doubleFormPoint)
    {
        synchronized (lock)
        {
            PdfForm form = ((PdfDocument) doubleFormPoint.getDocument())
                    .forms
                    .get(doubleFormPoint.getPage());
            if (form != null)
            {
                // Coordinates go to the native form as given, and the native code is mapped
                // through result().
                return result(nativeOnDoubleTouch(form.getFormHandle(),
                        doubleFormPoint.getX(), doubleFormPoint.getY(), form.getBitmap()));
            }
            return TouchFormResult.UNKNOWN;
        }
    }

    @Override
    public List<FindWord> findWord(String word, DocumentHandle document, int pageIndex, int flags, int startIndex)
    {
        synchronized (lock)
        {
            PdfDocument pdfDocument = (PdfDocument) document;
            ArrayList<FindWord> words = new ArrayList<>();
            // Casting null does not throw, so a null document reaches this check and gets an empty
            // list.
            if (document == null) return words;
            Long page = pdfDocument.nativePagesPtr.get(pageIndex);
            boolean isPageNotAllocate = false;
            // A page that is not cached is loaded just for this search and closed at the end,
            // leaving the cache unchanged.
            if (page == null)
            {
                page = nativeLoadPage(pdfDocument.nativeDocPtr, pageIndex);
                isPageNotAllocate = true;
            }

            // The query is sent as UTF-16LE bytes, along with the caller's flags and start index.
            byte[] code = word.getBytes(StandardCharsets.UTF_16LE);
            long findPtr = nativeOpenFindWord(page, code, flags, startIndex);
            int count = nativeCountFindWord(findPtr);
            for (int i = 0; i < count; i++) {
                int index = nativeIndexFindWord(findPtr, i);
                RectF rect = nativeRectFindWord(findPtr, i);
                String before = nativeBeforeFindWord(findPtr, i);
                String after = nativeAfterFindWord(findPtr, i);
                // Each hit carries the index and rectangle reported by the native side, plus the
                // text before and after it.
                FindWord find = new FindWord(index, rect, before, after);
                words.add(find);
            }
            nativeCloseFindWord(findPtr);
            if (isPageNotAllocate) nativeClosePage(page);
            return words;
        }
    }

    @Override
    public TouchFormResult onTouch(PdfFormDataPointF touchFormPoint)
    {
        synchronized (lock)
        {
            PdfForm form = ((PdfDocument) touchFormPoint.getDocument())
                    .forms
                    .get(touchFormPoint.getPage());
            if (form != null)
            {
                // getData carries the touch type, and the native code is mapped through result().
                return result(nativeOnTouch(form.getFormHandle(),
                        touchFormPoint.getData(), touchFormPoint.getX(),
                        touchFormPoint.getY(), form.getBitmap()));
            }
            return TouchFormResult.UNKNOWN;
        }
    }

    @Override
    public TouchFormResult comboBoxSetIndex(PdfFormData formData)
    {
        synchronized (lock)
        {
            PdfForm form = ((PdfDocument) formData.getDocument())
                    .forms
                    .get(formData.getPage());
            // Requires a form for that page, because a missing form throws NullPointerException.
            return result(nativeComboBoxSetIndex(form.getFormHandle(),
                    formData.getData(), form.getBitmap()));
        }
    }

    @Override
    public String currentWord()
    {
        synchronized (lock)
        {
            // Together with the two methods below, this takes no document or page and returns
            // whatever state the native library currently holds.
            return nativeCurrentWord();
        }
    }

    @Override
    public int currentLimitChar()
    {
        synchronized (lock)
        {
            return nativeCurrentLimitChar();
        }
    }

    @Override
    public int currentCursorPosition()
    {
        synchronized (lock)
        {
            return nativeCurrentCursorPosition();
        }
    }

    @Override
    public List<String> comboBoxWords()
    {
        ArrayList<String> words = new ArrayList<>();
        synchronized (lock)
        {
            // Words are fetched by position, from 0 up to the count the native side reports.
            int count = nativeComboBoxWordsCount();
            for (int k = 0; k < count; k++)
                words.add(nativeComboBoxWordsWord(k));
        }
        return words;
    }

    @Override
    public List<DocLetter> getPageLetters(DocumentHandle pdfDoc, int pageIndex)
    {
        synchronized (lock)
        {
            PdfDocument document = (PdfDocument) pdfDoc;
            ArrayList<DocLetter> docLetters = new ArrayList<>();
            Long pagePtr = document.nativePagesPtr.get(pageIndex);
            // Returns an empty list for a page that has not been opened.
            if (pagePtr == null) return docLetters;
            
             long lettersPtr = nativeOpenLetters(pagePtr);
            
            int count = nativeCountLetters(lettersPtr);
            for (int k = 0; k < count; k++)
            {
                // The cast keeps only the low 16 bits, so a symbol above 0xFFFF such as 0x1F600
                // becomes 0xF600.
                char symbol = (char) nativeTextSymbol(lettersPtr, k);
                RectF pageRect = nativeTextRect(lettersPtr, k);
                int group = nativeTextGroup(lettersPtr, k);
                docLetters.add(new DocLetter(symbol, pageRect, group));
            }
            
             nativeCloseLetters(lettersPtr);
            
            return docLetters;
        }
    }

    @Override
    public void putStamp(IPdfDocument doc, Bitmap bitmap, int pageIndex, RectF rect)
    {
        PdfDocument document = (PdfDocument) doc;
        synchronized (lock)
        {
            nativePutStamp(document.nativeDocPtr, pageIndex, bitmap, rect.left, rect.top, rect.right, rect.bottom);
            // The page is reloaded after the change so its cached pointer shows the new stamp; a
            // page that is not open is not reloaded.
            reloadPage(document, pageIndex);
        }
    }

    @Override
    public void clearStamps(IPdfDocument doc, int pageIndex)
    {
        PdfDocument document = (PdfDocument) doc;
        synchronized (lock)
        {
            nativeClearStamps(document.nativeDocPtr, pageIndex);
            // Reloaded for the same reason as in putStamp, so removed stamps no longer render.
            reloadPage(document, pageIndex);
        }
    }

    @Override
    public Bitmap updateFormBitmap(IPdfDocument document, int pageIndex, Size size, Rect rect)
    {
        Bitmap bitmap = null;
        synchronized (lock)
        {
            PdfDocument pdfDocument = (PdfDocument) document;
            PdfForm form = pdfDocument.forms.get(pageIndex);
            // Returns null when the page has no form.
            if (form == null || form.getBitmap() == null) return bitmap;
            // A size that differs from the form's bitmap replaces it with a new ARGB_8888 bitmap;
            // for example, a form drawn at 800 by 600 asked for 1080 by 810 gets a new bitmap. A
            // null size keeps the current one, and so does an allocation failure.
            if (size != null &&
                    (form.getBitmap().getWidth() != size.width ||
                    form.getBitmap().getHeight() != size.height))
            {
                try
                {
                    form.setBitmap(Bitmap.createBitmap(size.width, size.height,
                            Bitmap.Config.ARGB_8888));
                } catch (OutOfMemoryError ignored)
                {
                }
            }
            int errCode = nativeUpdateFormBitmap(form.getFormHandle(), form.getBitmap(), rect.left, rect.top, rect.right, rect.bottom);
            // Here 0 means success, unlike save, where 1 does; any other code returns null even
            // though the form stays in place.
            if (errCode == 0) bitmap = form.getBitmap();
        }
        return bitmap;
    }
}
