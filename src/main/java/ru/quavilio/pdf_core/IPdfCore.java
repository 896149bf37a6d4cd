package ru.quavilio.pdf_core;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

import ru.quavilio.doc_core.common.ICore;
import ru.quavilio.doc_core.util.Size;

public interface IPdfCore extends ICore {

    Bitmap createFormBitmap(IPdfDocument doc, int pageNum, Size pageSize);
    Bitmap updateFormBitmap(IPdfDocument doc, int pageNum, Size pageSize, Rect damageBounds);

    void putStamp(IPdfDocument doc, Bitmap stamp, int pageNum, RectF normalizedCoordinates);
    void clearStamps(IPdfDocument doc, int pageNum);

    /**
     * @throws DocumentOutOfPages - requested page index is out of pageCount
     */
    void copy(IPdfDocument doc, int pageNumFrom, String newPath, List<Integer> pageNumTill) throws DocumentOutOfPages;
    /**
     * @throws DocumentOutOfPages - requested page index is out of pageCount
     */
    void deletePage(IPdfDocument doc, int pageNum) throws DocumentOutOfPages;

    /**
     * In PdfView, UNKNOWN means the touch was not handled by a form, KEYBOARD opens the text
     * editor and COMBOBOX opens the choice popup.
     */
    enum TouchFormResult {
        UNKNOWN,
        TOUCH,
        KEYBOARD,
        COMBOBOX;
    }

    boolean onEnterChar(PdfFormData data);
    void showCursor(PdfFormData data);
    TouchFormResult onTouch(PdfFormDataPointF data);
    TouchFormResult onDoubleTouch(PdfFormDataPointF data);
    /**
     * @return индекс {@code position} в {@code currentWord}
     */
    int currentCursorPosition();
    /**
     * Read together with currentCursorPosition; PdfView places the cursor inside this string.
     */
    String currentWord();
    /**
     * @return int > 0 - is requested
     */
    int currentLimitChar();

    List<String> comboBoxWords();
    TouchFormResult comboBoxSetIndex(PdfFormData data);
}
