/*
 * Adds PDF form interaction to DocumentView. handleTapEvent records where a press starts and, on a
 * short release, replays the press and the release through dispatchTouch. touchDataAt turns a
 * screen point into a page and page-normalised coordinates. The core's TouchFormResult then
 * decides whether to redraw, show the text editor or create comboPopup. onDocumentReady loads
 * formWidgets from the controller, renderForms recomputes which pages are visible along with their
 * bounds and bitmaps, and drawForms paints the visible ones. touchState, skipEvents and hasChanges
 * are shared between these handlers. Most methods swallow exceptions, and a ClassCastException on
 * the core or document falls back to a neutral default.
 */
package ru.quavilio.pdf_viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.activity.j_2;

import com.google.android.gms.internal.ads.tp0;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.quavilio.doc_core.common.ICore;
import ru.quavilio.doc_core.common.IDocument;
import ru.quavilio.doc_core.util.Size;
import ru.quavilio.doc_core.util.SizeF;
import ru.quavilio.pdf_core.IPdfCore;
import ru.quavilio.pdf_core.IPdfDocument;
import ru.quavilio.pdf_core.PdfCore;
import ru.quavilio.pdf_core.PdfFormDataPointF;

import display.DisplayConfig;

import docview.DocumentController;
import docview.DocumentView;

import forms.FormPage;

import layer.FormLayer;

import pdfform.FormEditText;
import pdfform.FormTextObserver;
import pdfform.PdfController;

public class PdfView extends DocumentView implements FormLayer {

    /**
     * 0 means no form interaction is active. dispatchTouch sets 2 when the core reports a form
     * hit, and each later release that hits no form re-renders and decrements it. So two such
     * releases are needed before handleSingleTap passes taps to the base view again.
     */
    public int touchState = INIT_VALUE;
    public static final int INIT_VALUE = 0;
    public float downX;
    public float downY;
    /**
     * Page index mapped to FormPage, as returned by the controller's getForms. When it is null,
     * onDocumentReady clears the touch state.
     */
    public HashMap formWidgets;

    /**
     * Does nothing when the controller is null. Because PdfDocument.isEditable also requires
     * hasForm, setting true here does not enable editing for a document without forms.
     */
    public void setEditable(boolean value) {
        try {
            PdfController presenter;
            if (((presenter = (PdfController) controller) == null)) return;
            try {
                ((IPdfDocument) presenter.document).setEditable(value);
            } catch (ClassCastException ignore) {}
        } catch (Exception ignore) {
        }
    }

    // creates the text observer, or syncs its editor with the current field's text, cursor and length limit
    public final void showTextEditor() {
        FormTextObserver observer = textObserver;
        // On the first call this only creates the observer and returns, without copying any text
        // into the editor.
        if (observer == null) {
            textObserver = new FormTextObserver(this);
            return;
        }
        DocumentController presenter = observer.controller;
        FormEditText editText = observer.editText;
        int cursorPosition = 0;
        try {
            // The listener is detached before setText so the programmatic change is not reported
            // back to the observer; it is reattached once the text, selection and filter are set.
            editText.removeTextChangedListener(observer);
            try {
                cursorPosition = ((IPdfCore) presenter.core).currentCursorPosition();
            } catch (ClassCastException ignore) {}
        } catch (Exception ignore) {
            return;
        }
        try {
            ICore core = presenter.core;
            // A negative position means there is no current field text, so the editor is cleared.
            // For example, word "abc" with position 2 puts the caret between b and c. A position
            // past the word's length makes setSelection throw, and that is caught after the text
            // has been set.
            if (cursorPosition >= 0) {
                String word = "";
                try {
                    try {
                        word = ((IPdfCore) core).currentWord();
                    } catch (ClassCastException ignore) {}
                    editText.setText(word);
                    editText.setSelection(cursorPosition);
                } catch (IndexOutOfBoundsException ignore) {}
            } else {
                editText.setText("");
            }
            int limitChar;
            try {
                limitChar = ((IPdfCore) core).currentLimitChar();
            } catch (ClassCastException ignore) {
                // A core that is not an IPdfCore gives 0, which below means no length cap.
                limitChar = 0;
            }
            // A positive limit caps the length; otherwise an earlier field's cap is dropped.
            editText.setFilters(limitChar > 0 ? new InputFilter[]{new InputFilter.LengthFilter(limitChar)} : new InputFilter[0]);
            editText.addTextChangedListener(observer);
        } catch (Exception ignore) {
        }
    }

    public FormTextObserver textObserver = null;

    public void setTextObserver(FormTextObserver textObserver) {
        this.textObserver = textObserver;
    }

    /**
     * Returns "" when there is no controller or the casts fail. When the controller is present, it
     * returns whatever the document stores, which for PdfDocument is null until setFilename is
     * called.
     */
    public String getFilename() {
        String result = "";
        try {
            PdfController presenter;
            if (((presenter = (PdfController) controller) == null)) return result;
            try {
                result = ((IPdfDocument) presenter.document).getFilename();
            } catch (ClassCastException ignore) {}
        } catch (Exception ignore) {
        }
        return result;
    }
    /**
     * Posts to the main thread's looper.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean readyFlag = true;

    public PdfView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Field initializers run before this body wherever they appear in the class, so
        // refreshRunnable is already built here.
        refreshRunnable.run();
    }
    public boolean hasChanges = false;
    public final j_2 refreshRunnable = new j_2(22, this);

    public void setHasChanges(boolean val) {
        if (hasChanges != val)
            hasChanges = val;
    }
    @Override
    public final void onDocumentReady() {
        try {
            PdfController presenter = ((PdfController) controller);
            if (presenter != null && presenter.formLayer == null)
                presenter.formLayer = this;
            if (presenter != null)
                formWidgets = presenter.getForms();
            if (formWidgets == null) {
                touchState = INIT_VALUE;
                if (textObserver != null)
                    textObserver.hide();
            }
            hasChanges = false;
        } catch (Exception ignore) {
        }
    }

    @Override
    public final ICore createCore(Context context) {
        return new PdfCore(context);
    }

    @Override
    public final DocumentController createController(ICore core, IDocument doc, DisplayConfig vertical, Size pageSize, int[] copockes, boolean nightMode, int applyScale, boolean debug, boolean isFormDoc) {
        return new PdfController(this, core, doc, vertical, pageSize, copockes, nightMode, applyScale, debug, isFormDoc);
    }

    @Override
    public final void drawForms(Canvas canvas) {
        if (formWidgets != null)
            for (Map.Entry<Integer, FormPage> entry : ((HashMap<Integer, FormPage>) formWidgets).entrySet())
                if (entry.getValue().visible)
                    drawFormPage(canvas, entry.getValue());
    }

    /**
     * Finds where the page's top-left sits on screen. Along the scroll axis, the controller's page
     * offset is used. Across it, a narrower page is centred: with max width 800, page width 600
     * and zoom 2, offsetX = (200 * 2) / 2 = 200. The current scroll offsets are then added. The
     * data value -1 marks that there is no touch mode.
     */
    public final PdfFormDataPointF formDataFor(FormPage formPage) {
        SizeF pageSize = controller.getPageSize(formPage.page);
        float offsetX;
        float offsetY;
        if (swipeVertical) {
            offsetY = controller.getPageOffset(formPage.page, zoom);
            offsetX = ((controller.getMaxPageWidth() - pageSize.getWidth()) * zoom) / 2;
        } else {
            offsetX = controller.getPageOffset(formPage.page, zoom);
            offsetY = ((controller.getMaxPageHeight() - pageSize.getHeight()) * zoom) / 2;
        }
        offsetX += currentXOffset;
        offsetY += currentYOffset;
        return new PdfFormDataPointF(formPage.page, -1, offsetX, offsetY, zoom, viewWidth, viewHeight, pageSize);
    }

    /**
     * Uses the same placement as formDataFor, but for the page under the point, and returns null
     * when pageAt finds no page there. The mode is carried as the data value, and the point is
     * converted to page-normalised coordinates.
     */
    public final PdfFormDataPointF touchDataAt(float currentX, float currentY, int mode) {
        int page = pageAt(currentX, currentY);
        if (page < 0) return null;
        SizeF pageSize = controller.getPageSize(page);
        float offsetX;
        float offsetY;
        if (swipeVertical) {
            offsetY = controller.getPageOffset(page, zoom);
            offsetX = ((controller.getMaxPageWidth() - pageSize.getWidth()) * zoom) / 2;
        } else {
            offsetX = controller.getPageOffset(page, zoom);
            offsetY = ((controller.getMaxPageHeight() - pageSize.getHeight()) * zoom) / 2;
        }
        offsetX += currentXOffset;
        offsetY += currentYOffset;
        PdfFormDataPointF formData = new PdfFormDataPointF(page, mode, offsetX, offsetY, zoom, viewWidth, viewHeight, pageSize);
        formData.setCoords(currentX, currentY);
        return formData;
    }

    public final void dispatchTouch(float currentX, float currentY, int mode) {
        try {
            PdfController presenter = ((PdfController) controller);
            PdfFormDataPointF formData = touchDataAt(currentX, currentY, mode);
            if (formData == null) return;

            IPdfCore.TouchFormResult result;
            try {
                IPdfCore core = (IPdfCore) presenter.core;
                IPdfDocument document = (IPdfDocument) presenter.document;
                // The controller's current page follows the touched page before the core sees the
                // touch.
                presenter.currentPage = formData.getPage();
                formData.setDocument(document);
                result = core.onTouch(formData);
            } catch (ClassCastException e) {
                result = IPdfCore.TouchFormResult.UNKNOWN;
            }
            // Any recognised result arms touchState at 2. A combo box result skips the immediate
            // redraw here; it only sets hasChanges below, when it creates comboPopup.
            if (result != IPdfCore.TouchFormResult.UNKNOWN) {
                touchState = 2;
                if (result != IPdfCore.TouchFormResult.COMBOBOX) {
                    redraw();
                    hasChanges = true;
                }
            } else if (mode == MotionEvent.ACTION_UP && touchState > 0) {
                // A release outside any form while touchState is positive re-renders and counts
                // down, for example 2, then 1, then 0 over two such releases.
                renderForms();
                redraw();
                touchState--;
            }

            if (result == IPdfCore.TouchFormResult.KEYBOARD) {
                showTextEditor();
            } else if (result == IPdfCore.TouchFormResult.COMBOBOX) {
                // comboPopup is created only once; while it is non-null, further COMBOBOX results
                // create nothing.
                if (comboPopup == null) {
                    comboPopup = new tp0(this);
                    comboPopup.g();
                    hasChanges = true;
                }
            } else {
                // UNKNOWN and TOUCH results both hide the editor.
                if (textObserver != null) {
                    textObserver.hide();
                }
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public final void renderForms() {
        try {
            PdfController presenter = ((PdfController) controller);
            boolean hasForm = false;
            try {
                hasForm = ((IPdfDocument) presenter.document).isHasForm();
            } catch (ClassCastException ignore) {}
            if (!hasForm) {
                return;
            }
            int firstPage, lastPage;
            if (swipeVertical) {
                // In vertical scrolling, the view's horizontal centre is probed at the top and
                // bottom edges; in horizontal scrolling, the vertical centre is probed at the left
                // and right edges.
                firstPage = pageAt(viewWidth / 2.0f, 0);
                lastPage = pageAt(viewWidth / 2.0f, viewHeight);
            } else {
                pageAt(0, viewHeight / 2);
                firstPage = pageAt(0, viewHeight / 2);
                lastPage = pageAt(viewWidth, viewHeight / 2);
            }
            // A far edge past the last page gives -1: the range then runs to the last page with forms.
            if (lastPage < 0)
                lastPage = Collections.max(((HashMap<Integer, FormPage>) formWidgets).keySet());
            //refresh current visible list
            for (Map.Entry<Integer, FormPage> entry : ((HashMap<Integer, FormPage>) formWidgets).entrySet()) {
                entry.getValue().visible =
                        entry.getValue().page >= firstPage &&
                                entry.getValue().page <= lastPage;
            }
            for (int pageIndex = firstPage; pageIndex <= lastPage; ++pageIndex) {
                FormPage formPage = (FormPage) formWidgets.get(pageIndex);
                if (formPage == null) continue;
                PdfFormDataPointF formData = formDataFor(formPage);
                // The RectF held by formPage is overwritten with the part of the page the view
                // covers, in page-normalised units. With translation (-300, 100), zoom 2, page
                // 600x800 and view 1080x1920: left = 300/1200 = 0.25, right = 0.9 + 0.25 = 1.15,
                // top = -100/1600 = -0.0625 and bottom = 1.2 - 0.0625 = 1.1375. Values outside 0
                // to 1 mean the view extends past the page edge.
                RectF coords = formPage.bounds;
                coords.top = 0;
                coords.bottom = formData.getHeight() / (formData.getZoom() * formData.getPageSize().getHeight());
                coords.top = (float) -formData.getTranslationY() / (formData.getZoom() * formData.getPageSize().getHeight());
                coords.bottom = coords.bottom - (float) formData.getTranslationY() / (formData.getZoom() * formData.getPageSize().getHeight());
                coords.left = 0;
                coords.right = formData.getWidth() / (formData.getZoom() * formData.getPageSize().getWidth());
                coords.left = (float) -formData.getTranslationX() / (formData.getZoom() * formData.getPageSize().getWidth());
                coords.right = coords.right - (float) formData.getTranslationX() / (formData.getZoom() * formData.getPageSize().getWidth());
                Bitmap formBitmap = null;
                try {
                    formBitmap = ((IPdfCore) presenter.core).updateFormBitmap((IPdfDocument) presenter.document,
                            formData.getPage(), formData.screenSize(), formData.renderRect());
                } catch (ClassCastException ignore) {}
                // The previous bitmap is always replaced, even by null when the core is not an
                // IPdfCore.
                formPage.bitmap = formBitmap;
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public final void handleSingleTap(MotionEvent event) {
        // While a form interaction is active, single taps are kept from the base view.
        if (touchState != INIT_VALUE) return;
        super.handleSingleTap(event);
    }

    @Override
    public final void handleTapEvent(MotionEvent event) {
        // Only press and release events go further; all other actions are ignored.
        if ((event.getAction() != MotionEvent.ACTION_UP) && (event.getAction() != MotionEvent.ACTION_DOWN))
            return;
        // The two events that follow a double tap are consumed here.
        if (skipEvents > 0) {
            --skipEvents;
            return;
        }
        try {
            PdfController presenter = ((PdfController) controller);
            boolean editable = false;
            try {
                editable = ((IPdfDocument) presenter.document).isEditable();
            } catch (ClassCastException ignore) {}
            if (!editable) return;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
            } else {
                int tolerance = 5;
                float dx = (event.getX() - downX);
                float dy = (event.getY() - downY);
                // The move must be under 5 px: dx 3, dy 3 gives 18 < 25 and counts as a tap, while
                // dx 4, dy 3 gives 25 and does not. A tap replays the press at its start point and
                // the release at its end point. A longer move only hides the editor.
                if (dx * dx + dy * dy < tolerance * tolerance) {
                    dispatchTouch(downX, downY, MotionEvent.ACTION_DOWN);
                    dispatchTouch(event.getX(), event.getY(), MotionEvent.ACTION_UP);
                } else {
                    if (textObserver != null)
                        textObserver.hide();
                }
            }
        } catch (Exception ignore) {
        }
    }
    /**
     * Set to 2 by handleDoubleTap and decremented once per press or release in handleTapEvent.
     */
    public int skipEvents = 0;
    @Override
    public final boolean handleDoubleTap(MotionEvent event) {
        try {
            PdfController presenter = ((PdfController) controller);
            boolean editable = false;
            try {
                editable = ((IPdfDocument) presenter.document).isEditable();
            } catch (ClassCastException ignore) {}
            if (!editable) return false;
            skipEvents = 2;
            PdfFormDataPointF formData = touchDataAt(event.getX(), event.getY(), event.getAction());
            if (formData == null) return false;
            IPdfCore.TouchFormResult result;
            try {
                IPdfCore core = (IPdfCore) presenter.core;
                IPdfDocument document = (IPdfDocument) presenter.document;
                presenter.currentPage = formData.getPage();
                formData.setDocument(document);
                result = core.onDoubleTouch(formData);
            } catch (ClassCastException e) {
                result = IPdfCore.TouchFormResult.UNKNOWN;
            }
            if (result != IPdfCore.TouchFormResult.UNKNOWN)
                redraw(); // refresh form

            if (result == IPdfCore.TouchFormResult.KEYBOARD) {
                showTextEditor();
            } else {
                if (textObserver != null)
                    textObserver.hide();
            }
            return result != IPdfCore.TouchFormResult.UNKNOWN;
        } catch (Exception ignore) {
            return false;
        }
    }
    /**
     * Stays null until a COMBOBOX touch result creates it in dispatchTouch.
     */
    public tp0 comboPopup = null;
}
