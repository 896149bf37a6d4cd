/*
 * Connects the shared document interface to a native DjVu library that is loaded once per process.
 * newDocument opens a file into a DjvuDocument that holds a native handle. Page count, size, text,
 * links, bookmarks, rendering and save requests are then answered by native calls on that handle.
 * Text, links and bookmarks all use the same pattern: open a native handle, read items by index up
 * to a count, then close the handle. Most calls hold one static lock, and a static field keeps the
 * last opened document, so opening a different uri first closes the previous native document.
 * Key/value metadata is read into the document's map at open time, edited there, and written back
 * only by save.
 */
package ru.quavilio.djvu_core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import ru.quavilio.doc_core.common.DocBookmark;
import ru.quavilio.doc_core.common.DocFindWord;
import ru.quavilio.doc_core.common.DocLetter;
import ru.quavilio.doc_core.common.DocLink;
import ru.quavilio.doc_core.common.DocMeta;
import ru.quavilio.doc_core.common.ICore;
import ru.quavilio.doc_core.common.IDocument;
import ru.quavilio.doc_core.util.Size;

public class DjvuCore implements ICore {
  private static final String TAG = DjvuCore.class.getName();
  private static final Class FD_CLASS = FileDescriptor.class;
  private static final String FD_FIELD_NAME = "descriptor";
  /**
   * Zone type passed to nativeTextsOpen so that page text comes back one word per item; findWord
   * and getPageLetters both use it.
   */
  public static final int ZONE_WORD = 6;
  static {
    try {
      System.loadLibrary("atdjvu");
    } catch (UnsatisfiedLinkError e) {
      Log.e(TAG, "Native libraries failed to load - " + e);
    }
  }
  private Object Letter;
  /**
   * Pairs word strings with their bounds by array index; as a non-static inner class, each
   * instance needs an enclosing DjvuCore.
   */
  public class Texts {
    public String[] text;
    public Rect[] bounds;
    public  Texts(String[] text, Rect[] bounds){
      this.text = text;
      this.bounds = bounds;
    }
  }
  /**
   * Static, so every DjvuCore instance serializes its native calls through the same monitor.
   */
  private static final Object lock = new Object();
  /**
   * The one open document shared by all instances; newDocument either returns it for the same uri
   * or closes its native side and replaces it.
   */
  private static DjvuDocument djvu = null;

  public DjvuCore(Context context) {

  }
  /**
   * The key must start with a letter or underscore, followed only by word characters, and
   * String.matches needs the whole key to match: "Title_2" passes, while "2title", "my-key" and ""
   * fail; a null key throws NullPointerException.
   */
  private boolean checkTag(String tag){
    return tag.matches("[A-Za-z_]+\\w*");
  }

  /**
   * Appends characters from item i onward until numOfLetters of them are taken, with no separator
   * between words. A numOfLetters of 0 gives "". A negative numOfLetters never reaches zero, so the
   * rest of the page is returned.
   */
  private String getAfterString(long textsHandle, int i, int processCount, int numOfLetters) {
    String result = "";
    if ((i < processCount) && (numOfLetters != 0)) { 
      for (; i < processCount; i++ ) {
        // Each item is one word from the ZONE_WORD handle opened by the caller, so that handle
        // must still be open here.
        String text = nativeProcText(textsHandle, i);
        for (int j = 0; j < text.length(); j++) {
          result += text.charAt(j);
          numOfLetters--;
          if (numOfLetters == 0) { 
            return result;
          }
        }
      }
    }
    return result;
  }

  /**
   * Walks back from item i, prepending whole words while they fit in numOfLetters and then the tail
   * of the first word that does not. Example: words "hello", "a" with numOfLetters 4 give "a" (3
   * left), then "llo", so the result is "lloa".
   */
  private String getBeforeString(long textsHandle, int i, int numOfLetters) {
    StringBuilder result = new StringBuilder();
    // A match on the first word passes i = -1 and gets an empty string.
    if ((i >= 0) && (numOfLetters != 0)) { 
      for (; i >= 0; i--) {
        String text = nativeProcText(textsHandle, i);
        if (text.length() <= numOfLetters) {
          result.insert(0, text);
          numOfLetters = numOfLetters - text.length();
          if (numOfLetters == 0 ) { 
            return result.toString();
          }
        } else {
          for (int j = text.length() - 1; j >= 0 ; j--) {
            result.insert(0, text.charAt(j));
            numOfLetters--;
            if (numOfLetters == 0) { 
              return result.toString();
            }
          }
        }
      }
    }
    return result.toString();
  }

  /**
   * Matches words on the page that start with the search text, ignoring case. Each hit carries the
   * whole word's rect plus up to lettersBefore characters before it and up to lettersAfter after it.
   */
  @Override
  public List<DocFindWord> findWord( java.lang.String word, IDocument document, int pageIndex, int lettersBefore, int lettersAfter){
    // The document must be a DjvuDocument, otherwise the cast throws ClassCastException; the same
    // holds for every method here that casts.
    DjvuDocument doc = (DjvuDocument) document;
    synchronized (lock) {
      List<DocFindWord> res = new ArrayList<DocFindWord>();
      // Only the search text and each word are lowercased, both with the default locale's rules,
      // so the prefix test ignores case.
      String str = word.toLowerCase();
      // A zero handle yields an empty list and there is nothing to close.
      long textsHandle = nativeTextsOpen(doc.nativeDoc(), pageIndex, ZONE_WORD);
      if (textsHandle != 0) {
        int processCount = nativeProcCount(textsHandle);
        for (int i = 0; i < processCount; i++ ) {
          String text = nativeProcText(textsHandle, i);
          RectF rect = nativeProcRect(textsHandle, i);
          if (text.toLowerCase().startsWith(str)) {
            String textAfter = "";
            int lettersLeft = lettersAfter;
            // The unmatched tail of the hit word counts against the after-budget. For "cat" in
            // "category" with lettersAfter 10, the tail is "egory" and 5 characters remain for the
            // following words; a longer tail leaves none for them.
            if (text.length() > word.length()){
              textAfter = text.substring(word.length());
              lettersLeft = Math.max(0, lettersAfter - (text.length() - word.length()));
            } 
            textAfter = textAfter + getAfterString(textsHandle, i + 1, processCount, lettersLeft);
            // Context before the hit starts at the previous word, so it never includes any part of
            // the matched word itself.
            String textBefore = getBeforeString(textsHandle, i - 1, lettersBefore);
            res.add(new DocFindWord(pageIndex, rect, textBefore, textAfter));
          }
        }
        // Closed only after the loop, because getAfterString and getBeforeString read other items
        // from this same handle.
        nativeProcClose(textsHandle);
      }
      // Every word with the prefix gets its own entry, in page order; "cat" hits both "cat" and
      // "catalog".
      return res;
    }
  }

  @Override
  public void closeDocument(IDocument document) {
  }

  @Override
  public DocMeta getDocumentMeta(IDocument document){
    synchronized (lock) {
      // Types 0 and 1 are read as title and author directly from the native document, not from the
      // metadata map.
      String title = nativeGetMeta(((DjvuDocument)document).nativeDoc(), 0);
      String author = nativeGetMeta(((DjvuDocument)document).nativeDoc(), 1);
      // DocMeta takes the author first and the title second.
      return new DocMeta(author, title);
    }
  }

  @Override
  public List<String> getMetaAllKeys(IDocument document){
    DjvuDocument doc = (DjvuDocument) document;
    // The map is filled at open time and changed by setMetaText and removeMetaText; when metadata
    // was turned off at open, the list stays empty.
    Map<String, String> meta_dict = doc.meta();
    List<String> keys = new ArrayList<String>();
    synchronized (lock) {
      if (doc.isMeta()) {
        for(Map.Entry<String, String> entry: meta_dict.entrySet()){
          keys.add(entry.getKey());
        }
      }
    }
    return keys;
  }

  @Override
  public String getMetaText(IDocument document, String key){
    DjvuDocument doc = (DjvuDocument) document;
    Map<String, String> meta_dict = doc.meta();
    // A key that fails checkTag returns null, the same as an absent key or disabled metadata.
    if (doc.isMeta() && checkTag(key)){
      synchronized (lock) {
        return meta_dict.get(key);
      } 
    } else {
      return null;
    }
  }

  @Override
  public int getPageCount(IDocument document){
    DjvuDocument doc = (DjvuDocument) document;
    synchronized (lock) {
      return nativeGetPagesCount(doc.nativeDoc());
    }
  }

  @Override
  public List<DocLetter> getPageLetters(IDocument document, int pageIndex){
    DjvuDocument doc = (DjvuDocument) document;
    synchronized (lock) {
      List<DocLetter> letters = new ArrayList<DocLetter>();
      long textsHandle = nativeTextsOpen(doc.nativeDoc(), pageIndex, ZONE_WORD);
      if (textsHandle != 0) {
        int processCount = nativeProcCount(textsHandle);
        for (int i = 0; i < processCount; i++ ) {
          String text = nativeProcText(textsHandle, i);
          RectF rect = nativeProcRect(textsHandle, i);
          // Each entry holds one ZONE_WORD item, so its text can be longer than one character; the
          // native group number is passed through unchanged.
          int group = nativeProcGroup(textsHandle, i);
          letters.add(new DocLetter(text, rect, group));
        }
        nativeProcClose(textsHandle);
      }
      return letters;
    }
  }

  @Override
  public List<DocLink> getPageLinks(IDocument document, int pageIndex){
    DjvuDocument doc = (DjvuDocument) document;
    synchronized (lock) {
      List<DocLink> links = new ArrayList<DocLink>();
      long annoHandle = nativeAnnoOpen(doc.nativeDoc(), pageIndex);
      if ( annoHandle != 0) {
        int processCount = nativeProcCount(annoHandle);
        for (int i = 0; i < processCount; i++ ) {
          String text = nativeProcText(annoHandle, i);
          RectF rect = nativeProcRect(annoHandle, i);
          // Each annotation item becomes a link tagged with the current page index and the text
          // string the native side returns for it.
          links.add(new DocLink(rect, pageIndex, text));
        }
        nativeProcClose(annoHandle);
      }
      return links;
    }
  }

  @Override
  public Size getPageSize(IDocument document, int pageIndex){
    Size size;
    DjvuDocument doc = (DjvuDocument) document;
    // The cache lookup runs outside the lock; only a miss calls native code, and the size it
    // returns is cached for this page.
    size = doc.size(pageIndex);
    if (size != null) {
      return size;
    } else {
      synchronized (lock) {
        try {
          size = nativeGetPageSize(doc.nativeDoc(), pageIndex);
          doc.addSize(pageIndex, size);
        } catch (RuntimeException e) {
          // A native failure returns 0x0 and caches nothing, so the next call retries.
          return new Size(0, 0);
        }  
      }
    }
    return size;
  }

  @Override
  public List<DocBookmark> getTableOfContents(IDocument document){
    DjvuDocument doc = (DjvuDocument) document;
    synchronized (lock) {
      List<DocBookmark> resList = new ArrayList<DocBookmark>();
      // Top of the stack is the list that receives bookmarks of the current level
      Stack<List<DocBookmark>> stack = new Stack<List<DocBookmark>>();
      stack.push(resList);
      long bookmarkHandle = nativeBookmarkOpen(doc.nativeDoc());
      if ( bookmarkHandle != 0) {
        int processCount = nativeBookmarkCount(bookmarkHandle);
        // Bookmark levels start at 0. A deeper entry is nested under the last bookmark added at
        // the current level, and a shallower one pops back to the list of its own level.
        int oldLevel = 0;
        for (int i = 0; i < processCount; i++ ) {
          String title = nativeBookmarkTitle(bookmarkHandle, i);
          int pageIndex = nativeBookmarkPageIndex(bookmarkHandle, i);
          int level = nativeBookmarkLevel(bookmarkHandle, i);
          DocBookmark bookmark = new DocBookmark(title, pageIndex);
          if (level > oldLevel) {
            // Descends into the children list of the last bookmark added at the current level. For
            // example, levels 0,1,1,0 give root A with children B and C, then root D: the second 1
            // adds to the same children list, and 0 pops back to resList.
            stack.push(stack.peek().get(stack.peek().size()-1).getChildren());
          } else while (stack.size() > level + 1) {
            stack.pop();
          }
          oldLevel = level;
          stack.peek().add(bookmark);
        }
        nativeBookmarkClose(bookmarkHandle);
      }
      return resList;
    }
  }

  @Override
  public boolean isCanHaveMeta(IDocument document){
    DjvuDocument doc = (DjvuDocument) document;
    // False only when newDocument got a negative metadata handle and called resetMeta.
    return doc.isMeta();
  }

  @Override
  public boolean isMetaKeyExist(IDocument document, String key){
    DjvuDocument doc = (DjvuDocument) document;
    Map<String, String> meta_dict = doc.meta();
    synchronized (lock) {
      // A key that fails checkTag, or disabled metadata, reports false without looking in the map.
      if (doc.isMeta() && checkTag(key)){
        return meta_dict.containsKey(key);
      } else {
        return false;
      }
    }
  }

  @Override
  public boolean isPageVertical(IDocument document, int pageIndex){
    synchronized (lock) {
      return false;
    }
  }

  @Override
  public Point mapPageCoordsToDevice(IDocument document, int pageIndex, int startX, int startY, int sizeX, int sizeY, int rotate, double pageX, double pageY){
    DjvuDocument doc = (DjvuDocument) document;
    synchronized (lock) {
      Size size = doc.size(pageIndex);
      // Uses only the cached size, so it returns (0,0) until getPageSize has loaded this page.
      if (size == null) return new Point();
      // Each axis is scaled on its own and then truncated: with page width 600, sizeX 300, startX
      // 10 and pageX 150, x = 10 + 150*300/600 = 85.
      return new Point((int)(startX+pageX*sizeX/size.getWidth()), (int)(startY+pageY*sizeY/size.getHeight()));
    }
  }

  @Override
  public RectF mapRectToDevice(IDocument document, int pageIndex, int startX, int startY, int sizeX, int sizeY, int rotate, RectF coords){
    return new RectF(0,0,1,1);
  }

  @Override
  public long openPage(IDocument document, int pageIndex){
    synchronized (lock) {
      return 0;
    }
  }

  @Override
  public int removeMetaText(IDocument document, String key){
    Map<String, String> meta_dict = ((DjvuDocument) document).meta();
    synchronized (lock) {
      // Returns 0 when the key was present and removed, and -1 when it was absent.
      if (meta_dict.remove(key)!=null){
        return 0;
      } else {
        return -1;
      }
    }
  }

  @Override
  public void renderPageBitmap(IDocument document, Bitmap bitmap, int pageIndex, int startX, int startY, int drawSizeX, int drawSizeY, byte[] recordBuffer){
    synchronized (lock) {
      // Forwards with flag false and holds the lock for the whole render.
      renderPageBitmap(document, bitmap, pageIndex, startX, startY, drawSizeX, drawSizeY, false, recordBuffer);
    }
  }

  @Override
  public SaveResult save(IDocument document, String outFile){
    DjvuDocument doc = (DjvuDocument) document;
    Map<String, String> meta_dict = doc.meta();
    File to = new File(outFile);
    synchronized (lock) {
      // The native save reads the source by the document's uri string and writes to a file uri
      // built from outFile.
      long saveRef = nativeBeginSaveDocument(doc.uri().toString(), Uri.fromFile(to).toString());
      // Edited metadata is queued on the save handle before the document itself is written.
      if (doc.isMeta() && !meta_dict.isEmpty()) {
        for(Map.Entry<String, String> entry: meta_dict.entrySet()){
          nativeSaveMeta(saveRef, entry.getKey(), entry.getValue());
        }
      }
      int status = nativeSaveDocument(saveRef, doc.nativeDoc());
      // The save handle is ended whatever the status was.
      nativeEndSaveDocument(saveRef);
      // A nonzero native status means success; zero maps to FILE_ERROR.
      return (status!=0) ? SaveResult.OK : SaveResult.FILE_ERROR;
    }
  }

  @Override
  public int setMetaText(IDocument document, String key, String value){
    DjvuDocument doc = (DjvuDocument) document;
    Map<String, String> meta_dict = doc.meta();
    synchronized (lock) {
      // Returns 1 when the value is stored, overwriting any existing key, and 0 when metadata is
      // disabled or the key fails checkTag.
      if (doc.isMeta() && checkTag(key)) {
        meta_dict.put(key, value);
        return 1;
      } else {
        return 0;
      }
    }
  }

  @Override
  public IDjvuDocument newDocument(String password, Uri uri, ParcelFileDescriptor fdesc, String mimeType){
    synchronized (lock) {
      // Reopening the same uri returns the cached document: the new descriptor is closed and the
      // password ignored.
      if (djvu != null && djvu.uri().equals(uri)) {
        try {
          fdesc.close();
        } catch (IOException e) {
        }
        return djvu;
      }
      // The previous native document is closed before its descriptor, and its handle is set to 0
      // so the old object no longer carries it.
      if (djvu != null) {
        nativeCloseDocument(djvu.nativeDoc());
        djvu.close();
        djvu.setNativeDoc(0L);
      }
      DjvuDocument doc = new DjvuDocument(uri, fdesc);
      // The handle is stored on the document before metadata is read, because nativeBeginGetMeta
      // needs it.
      doc.setNativeDoc(nativeOpenDocument(doc));
      long metaHandle = nativeBeginGetMeta(doc.nativeDoc());
      // A negative handle turns metadata off, so getMetaAllKeys, getMetaText, isMetaKeyExist,
      // setMetaText and save treat the document as having none.
      if (metaHandle < 0) {
        doc.resetMeta();
      } else {
        int count = nativeGetMetaCount(metaHandle);
        Map<String, String> meta_dict = doc.meta();
        for (int i = 0; i < count; i++) {
          String key = nativeGetMetaKey(metaHandle, i);
          String val = nativeGetMetaValue(metaHandle, i);
          // Pairs with a null key or a null value are skipped.
          if (key != null && val != null) {
            meta_dict.put(key, val);
          }
        }
        nativeEndGetMeta(metaHandle);
      }
      // Becomes the cached document that later newDocument calls with the same uri return.
      djvu = doc;
      return doc;
    }
  }

  @Override
  public void renderPageBitmap(IDocument document, Bitmap bitmap, int pageIndex, int startX, int startY, int drawSizeX, int drawSizeY, boolean flag, byte[] recordBuffer){
    DjvuDocument doc = (DjvuDocument) document;
    try {
      // The page is drawn natively into bitmap at the given offset and size; flag and recordBuffer
      // are not passed on, and a RuntimeException from native code is printed rather than
      // rethrown.
      nativeRenderPage(doc.nativeDoc(), bitmap, pageIndex, startX, startY, drawSizeX, drawSizeY);
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
  }

  private native void nativeSaveMeta(long mHandle, String key, String val);

  private native String nativeGetMeta(long doc, int type);

  private native String nativeGetMetaKey(long mHandle, int i);
  private native String nativeGetMetaValue(long mHandle, int i);
  private native void nativeEndGetMeta(long mHandle);
  private native long nativeBeginGetMeta(long doc);

  private native void nativeEndSaveDocument(long saveRef);

  private native int nativeSaveDocument(long saveRef, long doc);

  /**
   * Callers pass uri strings here, not plain file paths.
   */
  private native long nativeBeginSaveDocument(String inputPath, String outputPath);

  /**
   * The nativeProc accessors serve both text handles and annotation handles, with indexes from 0
   * to count-1.
   */
  private native RectF nativeProcRect(long textsHandle, int i);

  private native String nativeProcText(long textsHandle, int i);

  private native int nativeProcGroup(long textsHandle, int i);

  private native void nativeProcClose(long textsHandle);

  private native int nativeProcCount(long textsHandle);

  /**
   * type selects the text zone, such as ZONE_WORD; callers treat a return of 0 as no text to read.
   */
  private native long nativeTextsOpen(long doc, int index, int type);

  private native int nativeBookmarkCount(long bookmarkHandle);

  private native String nativeBookmarkTitle(long bookmarkHandle, int i);

  private native int nativeBookmarkPageIndex(long bookmarkHandle, int i);

  private native int nativeBookmarkLevel(long bookmarkHandle, int i);

  private native void nativeBookmarkClose(long bookmarkHandle);

  private native long nativeBookmarkOpen(long doc);

  private native void nativeRenderPage(long doc, Bitmap bitmap, int pageNo, int startX, int startY, int drawSizeX, int drawSizeY);

  /**
   * Receives the Java document object itself rather than a path.
   */
  private native long nativeOpenDocument(DjvuDocument doc);
  private native long nativeAnnoOpen(long doc, int pageIndex);

  private native int nativeGetMetaCount(long mHandle);

  private native int nativeGetPagesCount(long doc);

  private native void nativeCloseDocument(long doc);

  /**
   * getPageSize catches any RuntimeException from this call.
   */
  private native Size nativeGetPageSize(long doc, int pageIndex);

}
