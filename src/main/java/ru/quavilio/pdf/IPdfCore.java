/*
 * Extends the generic document core with operations that only PDF needs: copying and deleting
 * pages, stamping bitmaps, editing metadata, saving, and driving interactive form fields. Form
 * calls take a PdfFormData or PdfFormDataPointF and return a TouchFormResult or a flag. The
 * text-entry queries (currentWord, currentLimitChar, currentCursorPosition, comboBoxWords) take no
 * document, so they read state held by the implementation from the latest form interaction.
 */
package ru.quavilio.pdf;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.util.List;

import ru.quavilio.common.DocumentCore;
import ru.quavilio.common.DocumentHandle;
import ru.quavilio.common.DocumentMeta;
import ru.quavilio.common.SaveResult;
import ru.quavilio.util.Size;

public interface IPdfCore extends DocumentCore {

	/**
	 * The outcome reported by onTouch, onDoubleTouch and comboBoxSetIndex, naming the kind of form
	 * input that was hit.
	 */
	enum TouchFormResult {
		UNKNOWN,
		TOUCH,
		KEYBOARD,
		COMBOBOX
	}

	/**
	 * Writes the listed pages to targetFilename and throws DocumentOutOfPages when the document
	 * cannot supply them.
	 */
	void copy(
			IPdfDocument document,
			int pageIndex, String targetFilename, List<Integer> pages) throws DocumentOutOfPages;
	void clearStamps(
			IPdfDocument document,
			int pageIndex);
	/**
	 * Throws DocumentOutOfPages instead of deleting when the page cannot be removed.
	 */
	void deletePage(
			IPdfDocument document,
			int pageIndex) throws DocumentOutOfPages;
	/**
	 * rect gives where the bitmap is placed on page pageIndex.
	 */
	void putStamp(
			IPdfDocument document,
			Bitmap bitmap, int pageIndex, RectF rect);

	/**
	 * Returns a boolean outcome for one entered character, using the page and data value carried
	 * by pdfFormData.
	 */
	boolean onEnterChar(PdfFormData pdfFormData);
	String currentWord();
	int currentLimitChar();
	int currentCursorPosition();
	@Override
	void closeDocument(DocumentHandle document);
	@Override
	DocumentHandle newDocument(String filePath, Uri fileUri, ParcelFileDescriptor pfd, String password);
	Bitmap updateFormBitmap(IPdfDocument pdfDocument, int index, Size size, Rect annotationRect);
	TouchFormResult comboBoxSetIndex(PdfFormData pdfFormData);
	List<String> comboBoxWords();
	/**
	 * This overload adds the annot flag; the one declared further down lacks it. Both draw into
	 * the caller's bitmap using the caller's buffer.
	 */
	@Override
	void renderPageBitmap(DocumentHandle document, Bitmap bitmap, int index, int startX, int startY, int drawWidth, int drawHeight, boolean annot, byte[] buffer);
	TouchFormResult onTouch(PdfFormDataPointF pdfFormData);
	boolean isCanHaveMeta(DocumentHandle document);
	void showCursor(PdfFormData pdfFormData);
	/**
	 * Returns an int status, like removeMetaText, while isMetaKeyExist gives a boolean.
	 */
	int setMetaText(DocumentHandle document, String tag, String value);
	@Override
	String getMetaText(DocumentHandle document, String tag);
	boolean isMetaKeyExist(DocumentHandle document, String tag);
	@Override
	List getMetaAllKeys(DocumentHandle document);
	int removeMetaText(DocumentHandle document, String tag);
	@Override
	long openPage(DocumentHandle document, int index);
	@Override
	List getPageLetters(DocumentHandle document, int index);
	@Override
	List getPageLinks(DocumentHandle document, int index);
	/**
	 * createFormBitmap builds a bitmap for page index at the given size, and updateFormBitmap
	 * redraws it limited to annotationRect.
	 */
	Bitmap createFormBitmap(IPdfDocument pdfDocument, int index, Size size);
	@Override
	boolean isPageVertical(DocumentHandle document, int index);
	/**
	 * Maps a page rectangle to device space using the same placement arguments as
	 * mapPageCoordsToDevice.
	 */
	RectF mapRectToDevice(DocumentHandle document, int index, int startX, int startY, int sizeX, int sizeY, int rotate, RectF coords);
	@Override
	Size getPageSize(DocumentHandle document, int index);
	@Override
	void renderPageBitmap(DocumentHandle document, Bitmap bitmap, int index, int startX, int startY, int drawWidth, int drawHeight, byte[] buffer);
	@Override
	List getTableOfContents(DocumentHandle document);
	@Override
	DocumentMeta getDocumentMeta(DocumentHandle document);
	/**
	 * Returns a SaveResult instead of throwing, so callers must inspect it.
	 */
	SaveResult save(DocumentHandle document, String filePath);
	@Override
	Point mapPageCoordsToDevice(DocumentHandle document, int index, int startX, int startY, int sizeX, int sizeY, int rotate, double pageX, double pageY);
	@Override
	List findWord(String word, DocumentHandle document, int index, int flags, int startIndex);
	@Override
	int getPageCount(DocumentHandle document);
	TouchFormResult onDoubleTouch(PdfFormDataPointF pdfFormData);
}
