/*
 * Adds PDF form filling on top of the DjVu page viewer by sending taps and double taps to a
 * PdfViewController. Taps become form points that hold the page's on-screen origin, zoom and view
 * size. The controller's answer decides whether to redraw, show the text input, open a combo-box
 * popup or close input. onDocumentLoaded loads the form pages map. updateFormFields then marks
 * which of those pages are visible and refreshes their bitmaps, and drawVisiblePages paints them.
 * touchState, ignoreEvents and the press coordinates carry one gesture's state between the touch
 * handlers.
 */
package ru.quavilio.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.activity.i_2;

import com.google.android.gms.internal.ads.mq0;

import form.FormEditText;
import form.PdfViewController;
import form.FormInputWatcher;

import geometry.PageSize;

import listener.PdfViewListener;

import viewer.PageLoader;
import viewer.DjvuPageView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import pages.PageItem;

import ru.quavilio.common.DocumentCore;
import ru.quavilio.common.DocumentHandle;
import ru.quavilio.pdf.IPdfCore.TouchFormResult;
import ru.quavilio.pdf.PdfCore;
import ru.quavilio.pdf.PdfFormDataPointF;
import ru.quavilio.util.Size;

import source.DocumentSource;

public class PdfView extends DjvuPageView implements PdfViewListener {
	/**
	 * Only this state lets a press reach the base handler; dispatchFormTouch raises touchState to
	 * 2 after a form hit, and each later missed ACTION_UP lowers it by one.
	 */
	public static final int STATE_IDLE = 0;
	public float downX;
	public float downY;

	public int touchState = STATE_IDLE;

	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	public boolean inputEnabled = true;

	public boolean hasChanges = false;

	/**
	 * Form pages keyed by page number, taken from the controller on each document load; while
	 * null, drawVisiblePages draws nothing.
	 */
	public HashMap<Integer, PageItem> pages;
	public mq0 comboBoxPopup = null;

	/**
	 * Number of upcoming down/up events that handleTouchUp swallows without acting on them.
	 */
	public int ignoreEvents = 0;

	public FormInputWatcher textObserver = null;

	public final i_2 layoutTask =
			new i_2(18, this);

	public PdfView(Context context, AttributeSet attrs) {
		super(context, attrs);

		layoutTask.run();
	}

	@Override
	public final void handleTouchDown(MotionEvent e) {
		// While a form touch is active, touchState is above idle, so the press is not passed to
		// the base handler.
		switch (touchState) {
			case STATE_IDLE:
				super.handleTouchDown(e);
				break;
		}
	}

	@Override
	public final boolean handleDoubleTouch(MotionEvent e) {
		boolean dispatched = false;
		try {
			PdfViewController controller = (PdfViewController) pageLoader;
			if (controller.isEditable()) {
				// The next two down/up events are skipped, so the taps that make up this double
				// tap are not also sent as a single form tap.
				ignoreEvents = 2;
				PdfFormDataPointF point = findFormPoint(e.getX(), e.getY(), e.getAction());
				if (point != null) {
					TouchFormResult result = controller.doubleTouch(point);
					if (result != TouchFormResult.UNKNOWN) {
						redraw();
					}
					if (result == TouchFormResult.KEYBOARD) {
						showTextInput();
					} else {
						// Отмена ввода
						if (textObserver != null) {
							textObserver.dismiss();
						}
					}
					// Reports the double tap as handled only when the controller recognised it.
					if (result != TouchFormResult.UNKNOWN) {
						dispatched = true;
					}
				}
			}
		} catch (Exception ignored) {
		}
		return dispatched;
	}

	@Override
	public final void handleTouchUp(MotionEvent e) {
		// Only presses and releases matter here; moves and other actions are ignored.
		if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_DOWN) {
			if (ignoreEvents > 0) {
				ignoreEvents--;
			} else {
				try {
					if (((PdfViewController) pageLoader).isEditable()) {
						if (e.getAction() == MotionEvent.ACTION_DOWN) {
							downX = e.getX();
							downY = e.getY();
						} else {
							// Небольшое перемещение еще не двигает
							float diffX = e.getX() - downX;
							float diffY = e.getY() - downY;
							// Comparing the squared distance avoids a square root. For example, a
							// release 3 px right and 4 px down gives 9 + 16 = 25, which is not
							// below 25, so it counts as a drag and closes the text input.
							if ((diffX * diffX + diffY * diffY) < 25) {
								// 5 пикселей
								dispatchFormTouch(downX, downY, MotionEvent.ACTION_DOWN);
								dispatchFormTouch(e.getX(), e.getY(), MotionEvent.ACTION_UP);
							} else {
								if (textObserver != null) {
									textObserver.dismiss();
								}
							}
						}
					}
				} catch (Exception ignored) {
				}
			}
		}
	}

	@Override
	public final RectF calculatePageRect(RectF r, int page, float zoom) {
		RectF dstRect = new RectF(r);
		float dpi = getContext().getResources().getDisplayMetrics().densityDpi;
		// For example, at 480 dpi and zoom 2, ppi = 72 / 480 * 2 = 0.3, which is added to both
		// horizontal edges.
		float ppi = 72f / dpi * zoom;

		// The rect is halved, then shifted down by half the page height converted from pixels to
		// 72-per-inch units. For example, a 960 px page at 480 dpi gives height 144, so top and
		// bottom move by 72.
		float scale = 0.5f;
		dstRect.left *= scale;
		dstRect.right *= scale;
		dstRect.top *= scale;
		dstRect.bottom *= scale;

		// Переходим к dpi
		float height = pageLoader.getPageSize(page).height * 72f / dpi;

		dstRect.top += height / 2;
		dstRect.bottom += height / 2;

		dstRect.left += ppi;
		dstRect.right += ppi;
		return dstRect;
	}

	@Override
	public final void updateFormFields() {
		try {
			PdfViewController controller = (PdfViewController) pageLoader;
			if (controller.hasForm()) {
				int firstPage, lastPage;
				// The visible range is read along the scroll axis: the pages under the midpoints
				// of the top and bottom edges when vertical, or of the left and right edges
				// otherwise.
				if (vertical) {
					firstPage = pageAt(viewWidth / 2f, 0);
					lastPage = pageAt(viewWidth / 2f, viewHeight);
				} else {
					firstPage = pageAt(0, viewHeight / 2);

					firstPage = pageAt(0, viewHeight / 2);
					lastPage = pageAt(viewWidth, viewHeight / 2);
				}
				// A far edge past the last page gives -1: the range then runs to the last page with forms.
				if (lastPage < 0) {
					lastPage = Collections.max(pages.keySet());
				}

				// Отмечаем страницы, попадающие в видимый диапазон
				for (Map.Entry<Integer, PageItem> entry : pages.entrySet()) {
					int page = entry.getValue().page;
					entry.getValue().visible = page >= firstPage && page <= lastPage;
				}

				for (int i = firstPage; i <= lastPage; ++i) {
					PageItem item = pages.get(i);
					if (item != null) {
						PdfFormDataPointF formPoint = pageFormPoint(item);
						// Bounds are the visible window as fractions of the page: view extent over
						// zoom times page size, shifted by the translation. For example, view
						// height 1000, zoom 1, page height 2000 and translation -500 give top 0.25
						// and bottom 0.5 + 0.25 = 0.75.
						item.bounds.top = 0;
						item.bounds.bottom = formPoint.getHeight() / (formPoint.getZoom() * formPoint.getPageSize().height);

						item.bounds.top = -formPoint.getTranslationY() / (formPoint.getZoom() * formPoint.getPageSize().height);
						item.bounds.bottom -= formPoint.getTranslationY() / (formPoint.getZoom() * formPoint.getPageSize().height);

						item.bounds.left = 0;
						item.bounds.right = formPoint.getWidth() / (formPoint.getZoom() * formPoint.getPageSize().width);
						item.bounds.left = -formPoint.getTranslationX() / (formPoint.getZoom() * formPoint.getPageSize().width);
						item.bounds.right -= formPoint.getTranslationX() / (formPoint.getZoom() * formPoint.getPageSize().width);

						item.bitmap = ((PdfViewController) pageLoader).updateForm(formPoint);
					}
				}
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Builds the same page origin as findFormPoint, but passes -1 as the state and records no
	 * touch coordinates.
	 */
	public final PdfFormDataPointF pageFormPoint(PageItem item) {
		int page = item.page;
		PageSize pagesize = pageLoader.getScaledPageSize(page);
		float left, top;
		if (vertical) {
			top = pageLoader.getPageOffset(zoom, page);
			// Центрируем страницу по ширине
			left = (pageLoader.getMaxPageWidth() - pagesize.width) * zoom / 2f;
		} else {
			left = pageLoader.getPageOffset(zoom, page);
			top = (pageLoader.getMaxPageHeight() - pagesize.height) * zoom / 2f;
		}
		// The scroll offsets move the page origin into view coordinates.
		left += offsetX;
		top += offsetY;

		return new PdfFormDataPointF(page, -1, left, top, zoom, viewWidth, viewHeight, pagesize);
	}

	public final PdfFormDataPointF findFormPoint(float x, float y, int state) {
		int page = pageAt(x, y);
		// A point outside every page yields null, and callers then do nothing.
		if (page < 0) {
			return null;
		}
		float left, top;
		PageSize pagesize = pageLoader.getScaledPageSize(page);
		if (vertical) {
			top = pageLoader.getPageOffset(zoom, page);
			// Центрируем страницу по ширине
			left = (pageLoader.getMaxPageWidth() - pagesize.width) * zoom / 2f;
		} else {
			left = pageLoader.getPageOffset(zoom, page);
			top = (pageLoader.getMaxPageHeight() - pagesize.height) * zoom / 2f;
		}
		left += offsetX;
		top += offsetY;

		PdfFormDataPointF formPoint = new PdfFormDataPointF(page, state, left, top, zoom, viewWidth, viewHeight, pagesize);
		formPoint.setCoords(x,y);
		return formPoint;
	}

	public final void dispatchFormTouch(float x, float y, int state) {
		try {
			PdfViewController controller = (PdfViewController) pageLoader;
			PdfFormDataPointF point = findFormPoint(x, y, state);
			if (point != null) {
				TouchFormResult result = controller.touch(point);
				if (result != TouchFormResult.UNKNOWN) {
					// Any recognised touch marks a form gesture; combo-box hits skip the redraw
					// and change flag here because the popup branch sets hasChanges.
					touchState = 2;
					if (result != TouchFormResult.COMBOBOX) {
						redraw();
						hasChanges = true;
					}
				} else {
					// A release outside any field after a field hit refreshes the form bitmaps and
					// steps touchState down, so two such releases bring it back to idle.
					if (state == MotionEvent.ACTION_UP && touchState > STATE_IDLE) {
						// Reset
						updateFormFields();
						redraw();
						touchState--;
					}
				}

				if (result == TouchFormResult.KEYBOARD) {
					showTextInput();
				} else if (result == TouchFormResult.COMBOBOX) {
					// A popup is created only while comboBoxPopup is null, so later combo-box
					// touches open nothing while it stays set.
					if (comboBoxPopup == null) {
						comboBoxPopup = new mq0(this);
						comboBoxPopup.h();
						hasChanges = true;
					}
				} else {
					// Отмена ввода
					if (textObserver != null) {
						textObserver.dismiss();
					}
				}
			}
		} catch (Exception ignored) {
		}

	}

	public final void showTextInput() {
		// The first call creates the watcher; later calls bring the existing edit field in line
		// with the controller's current field.
		if (textObserver == null) {
			textObserver = new FormInputWatcher(this);
		} else {
			// Синхронизируем поле ввода с текущим полем формы
			PageLoader loader = textObserver.loader;
			FormEditText formEdit = textObserver.editText;
			try {
				// The watcher is detached while the text is set from code, so setText is not
				// reported as a user edit, and it is attached again at the end.
				textObserver.editText.removeTextChangedListener(textObserver);
				int selectionStart = loader.currentCursorPosition();
				if (selectionStart >= 0) {
					try {
						formEdit.setText(loader.currentWord());
						// A cursor position past the word's length throws; that is swallowed, and
						// the text stays set without a selection.
						formEdit.setSelection(selectionStart);
					} catch (IndexOutOfBoundsException e) {
					}
				} else {
					formEdit.setText("");
				}
				int limitChar = loader.currentLimitChar();
				// A limit of zero or below drops an earlier field's cap.
				formEdit.setFilters(limitChar > 0 ? new InputFilter[]{new InputFilter.LengthFilter(limitChar)} : new InputFilter[0]);
				formEdit.addTextChangedListener(textObserver);
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	public final void onScrollStarted() {
	}

	@Override
	public final void onScrollEnded() {
	}

	@Override
	public final void onDocumentLoaded() {
		try {
			PdfViewController controller = (PdfViewController) pageLoader;
			if (controller != null) {
				if (controller.listener == null) {
					controller.listener = this;
				}
			}
			if (controller != null) {
				// The map is replaced on each load, so pages from the previous document are
				// dropped.
				pages = controller.getFormPages();
			}
			// With no form pages, any form gesture or open input is ended.
			if (pages == null) {
				touchState = STATE_IDLE;
				// Отмена ввода
				if (textObserver != null) {
					textObserver.dismiss();
				}
			}
			hasChanges = false;
			if (controller.getFilename().length() > 0) {
				throw new NullPointerException();
			}
		} catch (Exception ignored) {
		}
	}

	@Override
	public final void drawVisiblePages(Canvas canvas) {
		// Only pages flagged by updateFormFields are painted.
		if (pages != null) {
			for (Map.Entry<Integer, PageItem> entry : pages.entrySet()) {
				PageItem pageItem = entry.getValue();
				if (pageItem.visible) {
					drawPageItem(canvas, pageItem);
				}
			}
		}
	}

	public String getFilename() {
		// Returns an empty string when the loader is not a PdfViewController or the call fails.
		String result = "";
		try {
			PdfViewController controller = (PdfViewController) pageLoader;
			result = controller.getFilename();
		} catch (Exception ignored) {
		}
		return result;
	}

	@Override
	public final PageLoader createPageLoader(DocumentCore core, DocumentHandle handle, DocumentSource source, Size screenSize, int[] ordering, boolean spacingDp, int spacingValue, boolean horizontal, boolean rtl) {
		// Supplies the PdfViewController that the casts throughout this class rely on.
		return new PdfViewController(this, core, handle, source, screenSize, ordering, spacingDp, spacingValue, horizontal, rtl);
	}

	@Override
	public final DocumentCore createCore(Context context) {
		return new PdfCore(context);
	}

	public void setEditable(boolean editable) {
		try {
			PdfViewController controller = (PdfViewController) pageLoader;
			// With no loader yet, the setting is dropped rather than stored.
			if ( controller == null) {
				return;
			}
			controller.setEditable(editable);
		} catch (Exception ignored) {
		}
	}

	public void setHasChanges(boolean hasChanges) {
		if (this.hasChanges != hasChanges) {
			this.hasChanges = hasChanges;
		}
	}

	public void setTextObserver(FormInputWatcher textObserver) {
		this.textObserver = textObserver;
	}
}
