/*
 * Reads DjVu documents through a native library loaded from "atdjvu" in a static block. Most
 * methods lock the DjvuDocument handle, pass its native pointer to a native call and copy the
 * results into common types. Text, link and bookmark reads each open a native handle, read a count
 * of items by index and close it; a handle of 0 means there is nothing to read. Page sizes are
 * cached in the document. Metadata is read once in newDocument into the document's map, edited
 * there in memory, and written only by save. newDocument must run before other calls, and
 * closeDocument sets the stored pointer back to 0.
 */
package ru.quavilio.djvu;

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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import ru.quavilio.common.SaveResult;
import ru.quavilio.common.DocLetter;
import ru.quavilio.common.DocumentCore;
import ru.quavilio.common.DocumentHandle;
import ru.quavilio.common.DocumentMeta;
import ru.quavilio.common.FindWord;
import ru.quavilio.common.TocEntry;
import ru.quavilio.common.DocLink;
import ru.quavilio.util.Size;

public class DjvuCore implements DocumentCore {
	private static final String TAG = DjvuCore.class.getName();
	private static final String FD_FIELD_NAME = "descriptor";
	private static final Class FD_CLASS = FileDescriptor.class;
		
	/**
	 * Level passed to nativeTextsOpen by both getPageLetters and findWord, so both walk the same
	 * item list for a page.
	 */
	public static final int ZONE_WORD = 6;
	
	private Object Letter;
	
	public class Texts {
		public String[] text;
		public Rect[] bounds;
		public Texts(String[] text, Rect[] bounds) {
			this.text = text;
			this.bounds = bounds;
		}
	}
	
	static {
		// A failed load is only logged, so the class still initializes, and the first native call
		// then throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("atdjvu");
		}
		catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "Native libraries failed to load - " + e);
		}
	}
	
	private native void nativeRenderPage(long doc,Bitmap b,int pageNum,int pageWidth,int pageHeight,int startX,int startY);
	private native long nativeTextsOpen(long doc, int page, int level);
	private native void nativeProcClose(long proc);
	private native int nativeProcCount(long proc);
	private native String nativeProcText(long proc, int idx);
	private native int nativeProcGroup(long proc, int idx);
    private native RectF nativeProcRect(long proc, int idx);
	private native void nativeCloseDocument(long doc);
	private native Size nativeGetPageSizeSlow(long doc, int page); 
    private native Size nativeGetPageSizeFast(long doc, int page);
	
	private native long nativeBookmarkOpen(long doc);
	private native int nativeBookmarkCount(long book);
	private native String nativeBookmarkTitle(long book, int page);
	private native int nativeBookmarkPageIndex(long book, int page);
	private native int nativeBookmarkLevel(long book, int page);
	private native void nativeBookmarkClose(long book);
	
	private native String nativeGetMeta(long doc, int index);
	
	private native long nativeAnnoOpen(long doc, int page);
	private native int nativeGetPagesCount(long doc);
	private native long nativeOpenDocument(DjvuDocument doc);

	private native long nativeBeginGetMeta(long doc);
	private native int	nativeGetMetaCount(long doc_meta);
	private native String nativeGetMetaValue(long doc_meta, int index);
	private native String nativeGetMetaKey(long doc_meta, int index);
	private native void nativeEndGetMeta(long doc_meta);

	
	private native long nativeBeginSaveDocument(String sourcePath, String targetPath);
	private native void nativeSaveMeta(long doc_save, String key, String value);
	private native int nativeSaveDocument(long doc_save, long doc);
	private native void nativeEndSaveDocument(long doc_save);

	/**
	 * Joins characters from items idx to count-1 with no separators until numOfLetters are taken,
	 * e.g. items "ab","cde" with 4 letters give "abcd". If the items run out first, it returns
	 * everything collected; 0 letters or an idx past the end gives "".
	 */
	private String getAfterString(long text, int idx, int count, int numOfLetters)
	{
		String pageText = "";
		if (idx >= count || numOfLetters == 0)
			return pageText;
		
		for (int i = idx; i < count; i++) {
			String str = nativeProcText(text, i);
			for (int letterIdx = 0; letterIdx < str.length(); letterIdx++) {
				pageText += str.charAt(letterIdx);
				numOfLetters--;
				if (numOfLetters == 0)
					return pageText;
			}
		}
		return pageText;
	}
	
	/**
	 * Walks backward from idx, prepending text so the result keeps page order, e.g. items
	 * "ab","cde" from idx 1 with 4 letters give "cde" and then "b", so "bcde". An idx below 0 or 0
	 * letters gives "".
	 */
	private String getBeforeString(long text, int idx, int numOfLetters)
	{
		String pageText = "";
		if (idx < 0 || numOfLetters == 0)
			return pageText;
		
		for (int i = idx; i >= 0; i--) {
			String str = nativeProcText(text, i);
			// An item that fits is prepended whole, while a longer one gives only its trailing
			// letters, one at a time, until the count reaches 0.
			if (str.length() <= numOfLetters) {
				pageText = str + pageText;
				numOfLetters -= str.length();
				if (numOfLetters == 0)
					return pageText;
			}
			else
			{
				for (int letterIdx = str.length()-1; letterIdx >= 0; letterIdx--) {
					pageText = str.charAt(letterIdx) + pageText;
					numOfLetters--;
					if (numOfLetters == 0)
						return pageText;
				}
			}
		}
		return pageText;
	}
	
	public DjvuCore(Context context) {
	}

	@Override
	public boolean isPageVertical(DocumentHandle doc, int pageNum)
	{
		// Every page is reported as not vertical; the lock only orders this call with other work
		// on the same handle.
		synchronized(doc) {
			return false;
		}
	}
	
	@Override
	public List<DocLetter> getPageLetters(DocumentHandle document, int pageNum) {
		// Any handle that is not a DjvuDocument throws ClassCastException here.
		DjvuDocument doc = (DjvuDocument)document;
		synchronized(doc) {
			List<DocLetter> listLetters = new ArrayList<DocLetter>();
	
			doc.size(pageNum);
			
			// A handle of 0 returns an empty list at once and needs no close.
			long texts = nativeTextsOpen(doc.nativeDoc(), pageNum, ZONE_WORD);
			if (texts == 0) {
				return listLetters;
			}
			
			int count = nativeProcCount(texts);
			
			for (int i = 0; i < count; i++) {
				String text = nativeProcText(texts, i);
				RectF bounds = nativeProcRect(texts, i);
				// Group index read per item and stored in DocLetter together with its text and
				// rectangle.
				int idx = nativeProcGroup(texts, i);

				DocLetter letter = new DocLetter(text,bounds,idx);
				listLetters.add(letter);
			}
			nativeProcClose(texts);
			return listLetters;
		}
	}

	@Override
	public List<FindWord> findWord(String text, DocumentHandle doc, int pageNum, int wordsBefore, int wordsAfter) {
		synchronized(doc) {
			List<FindWord> wordsFound = new ArrayList<FindWord>();
			// The match is a case-insensitive prefix test on each item: "do" matches "Document"
			// and "do" but not "undo".
			String lowerText = text.toLowerCase();
			
			long pageText = nativeTextsOpen(doc.nativeDoc(), pageNum, ZONE_WORD);
			if (pageText != 0) {
				int count = nativeProcCount(pageText);
	
				for (int i = 0; i < count; i++) {
					String str = nativeProcText(pageText, i);
					// The bounds are those of the whole item, even when only a prefix of it
					// matched.
					RectF bounds = nativeProcRect(pageText, i);

					if (!str.toLowerCase().startsWith(lowerText))
						continue;
					
	                // The rest of the matched word counts against wordsAfter. Searching "do" in
	                // "document" with wordsAfter 10 gives "cument" plus 4 letters from the
	                // following items; a longer rest leaves none for them.
	                int wAfter = wordsAfter;
					String textAfter = "";
					if (str.length() > text.length()) {
						textAfter = str.substring(text.length(), str.length());
						wAfter = Math.max(0, wAfter - (str.length() - text.length()));
	                }
					
					textAfter += getAfterString(pageText, i+1, count, wAfter);
					
					// Like wAfter, wordsBefore is counted in letters by getBeforeString, taken
					// from the items before the match.
					String textBefore = getBeforeString(pageText, i-1, wordsBefore);
					
					wordsFound.add(new FindWord(pageNum, bounds, textBefore, textAfter));
				}
				
				// Closing is needed only when a handle was opened; with 0 the empty list is
				// returned directly.
				nativeProcClose(pageText);
				
			}
			return wordsFound;
		}
	}

	@Override
	public List<String> getMetaAllKeys(DocumentHandle document) {
		DjvuDocument doc = (DjvuDocument)document;
		// The map is fetched before taking the lock, and since it is a HashMap the keys come back
		// in no fixed order.
		Map<String, String> meta = doc.meta();
		
		List<String> keys = new ArrayList<String>();
		synchronized(doc) {
			if (doc.isMeta()) {
				
				for(Map.Entry<String, String> metaItem: meta.entrySet()) {
					keys.add(metaItem.getKey());
				}
			}
			
		}
		
		return keys;
	}

	@Override
	public String getMetaText(DocumentHandle document, String metaId) {
		DjvuDocument doc = (DjvuDocument)document;
		Map<String, String> meta = doc.meta();
		synchronized(doc) {
			if (doc.isMeta()) {
				// Ids that fail checkTag return null without a lookup, as they do in setMetaText
				// and isMetaKeyExist.
				if (!checkTag(metaId))
					return null;
				return meta.get(metaId);
			}
		}
		
		return null;
	}

	@Override
	public int getPageCount(DocumentHandle doc) {
		synchronized(doc) {
			int ret;
			try {
				// A RuntimeException from the native count leaves the document reported as having
				// 1 page.
				ret = nativeGetPagesCount(doc.nativeDoc());
			} catch (RuntimeException e) {
				com.google.android.play.core.appupdate.b_2.u.e(doc,e.getMessage(),false);
				ret = 1;
			}
			return ret;
		}
	}

	@Override
	public Size getPageSize(DocumentHandle document, final int index) {
		DjvuDocument doc = (DjvuDocument)document;
		// The cache is read without the lock, so two threads may both miss and both ask native
		// code; the later addSize simply overwrites the earlier one.
		Size size = doc.size(index);
		if (size != null)
			return size;
		
		synchronized(doc) {
			try {
				// The fast native lookup is tried first, and the slow one only after it throws.
				size = nativeGetPageSizeFast(doc.nativeDoc(), index);
				doc.addSize(index, size);
				
			} catch (RuntimeException e1) {

				com.google.android.play.core.appupdate.b_2.u.e(doc,e1.getMessage(),false);
				
				try {
					size = nativeGetPageSizeSlow(doc.nativeDoc(), index);
					doc.addSize(index, size);
					
				} catch (RuntimeException e2) {
					com.google.android.play.core.appupdate.b_2.u.e(doc,e2.getMessage(),true);
					// Size(0,0) is returned but not cached, so the next call for this index tries
					// native code again.
					size = new Size(0,0);
				}
			}
		}
		
		return size;
	}

	/**
	 * Rebuilds the flat bookmark list, where each entry carries a level, into a tree. A deeper entry
	 * pushes one list; a shallower one pops back to its level's list. Levels 0,1,1,0 give A{B,C},D,
	 * and 0,1,2,0 give A{B{C}},D.
	 */
	@Override
	public List<TocEntry> getTableOfContents(DocumentHandle doc) {
		synchronized(doc) {
			List<TocEntry> book = new ArrayList<TocEntry>();
			Stack<List<TocEntry>> stack = new Stack<List<TocEntry>>();
			stack.push(book);
			// A bookmark handle of 0 leaves only the empty root list to return.
			long handle = nativeBookmarkOpen(doc.nativeDoc());
			if (handle != 0) {
				int count = nativeBookmarkCount(handle);
				int oldLevel = 0;
				for (int i = 0; i < count; i++) {
		            String title = nativeBookmarkTitle(handle, i);
		            int pageId = nativeBookmarkPageIndex(handle, i);
		            int level = nativeBookmarkLevel(handle, i);
		            
		            // A deeper level nests under the last entry, a shallower one goes back up
		            if (level > oldLevel) {
		            	// Pushes the children list of the latest entry in the current list. A jump
		            	// of several levels still nests only one step deeper.
		            	stack.push(stack.peek().get(stack.peek().size() - 1).getChildren());
		            }
		            else while (stack.size() > level + 1) {
		            	stack.pop();
		            }
		            oldLevel = level;
		
		            TocEntry tocElement = new TocEntry(title, pageId);
		            stack.peek().add(tocElement);
				}
				nativeBookmarkClose(handle);
			}
			
			return book;
		}
	}

	@Override
	public long openPage(DocumentHandle doc, int pageNum) {
		synchronized(doc) {
			// No native page object is used, so every page gets 0.
			return 0;
		}
	}

	@Override
	public void renderPageBitmap(DocumentHandle doc, Bitmap bitmap, int pageNum, int pageWidth,
			int pageHeight, int startX, int startY, byte[] bitmapBuffer) {
		synchronized(doc) {
			// Forwards with alpha false; the lock is held here, while the nine-argument overload
			// takes none of its own.
			renderPageBitmap(doc, bitmap, pageNum, pageWidth, pageHeight, startX, startY, false, bitmapBuffer);
			return;
		}
	}

	@Override
	public void closeDocument(DocumentHandle doc) {
		synchronized(doc) {
			// The native document is freed before the file descriptor is closed, and the stored
			// pointer is then set to 0 so it no longer refers to the freed document.
			nativeCloseDocument(doc.nativeDoc());
			doc.close();
			doc.setNativeDoc(0);
		}
	}

	@Override
	public DocumentMeta getDocumentMeta(DocumentHandle doc) {
		synchronized(doc) {
			// Index 0 is read as the title and 1 as the author, and DocumentMeta takes the author
			// first.
			String title = nativeGetMeta(doc.nativeDoc(), 0);
			String author = nativeGetMeta(doc.nativeDoc(), 1);
			return new DocumentMeta(author, title);
		}
	}
	
	@Override
	public DocumentHandle newDocument(String name, Uri uri,ParcelFileDescriptor file,String password) {
		((Set) com.google.android.play.core.appupdate.b_2.u.c).clear();
		DjvuDocument document = new DjvuDocument(uri,file);
		long handle = 0;
		synchronized (document) {
			try {
				// If opening throws, the handle stays 0 and is stored as such. The document is
				// still returned, so callers see a failed open only through nativeDoc() being 0.
				handle = nativeOpenDocument(document);
			} catch (RuntimeException e) {
				com.google.android.play.core.appupdate.b_2.u.e(document,e.getMessage(),true);
			}
			document.setNativeDoc(handle);
	
			if (handle != 0) {
				try {
					long meta = nativeBeginGetMeta(handle);
					// A negative meta handle calls resetMeta and reads no pairs.
					if (meta < 0) {
						document.resetMeta();
					} else {
						int count = nativeGetMetaCount(meta);
						Map<String, String> pairs = document.meta();
						for (int idx = 0; idx < count; idx++) { 
							String key = nativeGetMetaKey(meta, idx);
							String value = nativeGetMetaValue(meta, idx);
							// Pairs with a null key or value are skipped; a repeated key
							// overwrites the earlier value.
							if (key != null && value != null)
								pairs.put(key, value);
						}
						nativeEndGetMeta(meta);
					}
				} catch (RuntimeException e) {
					com.google.android.play.core.appupdate.b_2.u.e(document,e.getMessage(),false);
					document.resetMeta();
				}
			}
		}
		return document;
	}

	@Override
	public void renderPageBitmap(DocumentHandle document, Bitmap bitmap, int pageNum, int pageWidth,
			int pageHeight, int startX, int startY, boolean alpha, byte[] bitmapBuffer) {
			try {
				// alpha and bitmapBuffer are not passed on, and a RuntimeException from native
				// rendering is swallowed, so the caller gets no sign of failure.
				nativeRenderPage(document.nativeDoc(), bitmap, pageNum, pageWidth, pageHeight, startX, startY);
			} catch (RuntimeException e) {
				return;
			}
	}

	private boolean checkTag(String str) {
	   // String.matches needs the whole id to fit: "Author" and "_x1" pass, while "2x" and "a-b"
	   // fail. A null id throws NullPointerException.
	   String pattern = "[A-Za-z_]+\\w*";
	   return str.matches(pattern);
	}

	@Override
	public List<DocLink> getPageLinks(DocumentHandle document, final int pageNum) {
		DjvuDocument doc = (DjvuDocument)document;
		synchronized(doc) {
			List<DocLink> listLinks = new ArrayList<DocLink>();
			
			// An annotation handle of 0 gives an empty list.
			long annot = nativeAnnoOpen(doc.nativeDoc(), pageNum);
			if (annot == 0) {
				return listLinks;
			}
			int count = nativeProcCount(annot);
			for (int i = 0; i < count; i++) {
				String text = nativeProcText(annot, i);
				RectF bounds = nativeProcRect(annot, i);
				
				// Each link keeps the item's text and rectangle and is tagged with the requested
				// page number.
				DocLink linkObj = new DocLink(bounds, pageNum, text);
				listLinks.add(linkObj);
			}
			nativeProcClose(annot);
			
			return listLinks;
		}
	}

	public boolean isCanHaveMeta(DocumentHandle document) {
		DjvuDocument doc = (DjvuDocument)document;
		return doc.isMeta();
	}

	public SaveResult save(DocumentHandle document,String path)
	{
		int status = 0;
		DjvuDocument doc = (DjvuDocument)document;
		Map<String, String> meta = doc.meta();
	    File file = new File(path);
	    synchronized(doc) {

			// The source is the document's Uri as a string, and the target is the file: Uri built
			// from path.
			long docSave = nativeBeginSaveDocument(doc.uri().toString(), Uri.fromFile(file).toString());
			
			// Every pair in the map is written, including those changed in memory through
			// setMetaText and removeMetaText.
			if (doc.isMeta() && !meta.isEmpty()) {
				for(Map.Entry<String, String> metaItem: meta.entrySet()) {
					String key = metaItem.getKey();
					String value = metaItem.getValue();
					nativeSaveMeta(docSave, key, value);
				}
			}
			
			// A native status of 0 becomes FILE_ERROR and any other value becomes OK. The save
			// handle is ended after saving in both cases.
			status = nativeSaveDocument(docSave, doc.nativeDoc());
			
			nativeEndSaveDocument(docSave);

	    }
	    
		if (status == 0)
			return SaveResult.FILE_ERROR;
		else
			return SaveResult.OK;
	}

	/**
	 * Changes only the in-memory map, returning 1 when stored and 0 when checkTag rejects the id;
	 * save writes the change to a file.
	 */
	public int setMetaText(DocumentHandle document, String metaId, String value)
	{
		DjvuDocument doc = (DjvuDocument)document;
		Map<String, String> meta = doc.meta();
		synchronized(doc) {
			if (doc.isMeta()) {
				if (!checkTag(metaId))
					return 0;
			
				meta.put(metaId, value);
				return 1;
			}
		}
		
		return 0;
		
	}

	/**
	 * Returns 0 when the key was present and -1 otherwise; unlike the other metadata methods, it
	 * checks neither isMeta nor checkTag.
	 */
	public int removeMetaText(DocumentHandle document, String metaId)
	{
		DjvuDocument doc = (DjvuDocument)document;
		Map<String, String> meta = doc.meta();
		synchronized(doc) {
			String old = meta.remove(metaId);
			if (old != null)
				return 0;
			else
				return -1;
		}
	}
	
	/**
	 * Gives false for ids that fail checkTag, without looking at the map.
	 */
	public boolean isMetaKeyExist(DocumentHandle document, String metaId)
	{
		DjvuDocument doc = (DjvuDocument)document;
		Map<String, String> meta = doc.meta();
		synchronized(doc) {
			if (doc.isMeta()) {
				if (!checkTag(metaId))
					return false;
			
				return meta.containsKey(metaId);
			} else
				return false;
		}
	}

	public RectF mapRectToDevice(DocumentHandle document, int pageNum, int pageWidth, int pageHeight, int startX, int startY, int canvasWidth, RectF rect) {
		return new RectF(0.0f,0.0f,1.0f,1.0f);
	}

	@Override
	public Point mapPageCoordsToDevice(DocumentHandle doc, int pageNum,
			int startX, int startY, int pageWidth, int pageHeight,
			int canvasWidth, double x, double y) {
		synchronized(doc) {
			DjvuDocument djvuDoc = (DjvuDocument)doc;
			// Only a size already cached by getPageSize is used; with none, the result is
			// Point(0,0). For a 1000x2000 page drawn at 500x1000, the point (200,400) maps to
			// (100,200), and with startX 10 and startY 20 it becomes (110,220).
			Size size = djvuDoc.size(pageNum);
			if (size == null)
				return new Point();
	        double x1, y1;
	        x1 = (x * pageWidth / size.width);
	        y1 = (y * pageHeight / size.height);
	
	        // The int casts truncate toward zero, so fractional offsets are dropped.
	        return new Point((int)(startX + x1), (int)(startY + y1));
		}
	}
	
}
