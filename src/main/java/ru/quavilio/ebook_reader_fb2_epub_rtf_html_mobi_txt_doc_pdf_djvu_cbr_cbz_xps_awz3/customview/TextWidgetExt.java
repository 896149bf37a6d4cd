/*
 * Customises TextWidget for the reader's text view. The constructor adds the content, link,
 * selection-options and book-info elements, and the factory overrides supply PositionStorage and a
 * PageTapHandler. Page turns, control visibility and selection panels all go through one
 * TextWidgetListener. Styling and repainting are handed to TextStyler and TextViewHelper.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.Toast;

import java.util.Collections;

import app.ebook.util.WindowUtils;
import app.books.core.widget.PageItemHandler;
import app.reader.view.PageTapHandler;
import app.reader.view.PositionStorage;
import app.books.core.widget.SelectOptionsElement;
import app.book.Book;
import app.reader.view.BookInfoToast;
import app.widget.info.InfoBanner;
import app.widget.highlight.DirectionMarker;
import app.widget.highlight.NavigationButtons;
import reader.engine.textcache.page.element.ContentElement;
import reader.engine.textcache.page.element.LinkElement;
import reader.engine.textcache.page.style.TextStyler;
import reader.engine.textcache.page.view.TextViewHelper;
import reader.core.text.view.SelectedText;
import reader.engine.util.ActivityFinder;

import org.zenvovel.text.widget.TextWidget;

public class TextWidgetExt extends TextWidget {
	// Ссылка для обратного сообщения
	public TextWidgetListener listener;
	
	public TextWidgetExt(Context context, AttributeSet attrs) {
		super(context, attrs);
		addElement(new ContentElement(this));
	
		addElement(new LinkElement(this));
		
		addElement(new SelectOptionsElement(this));

		addElement(new BookInfoToast(this));
	}
	
	// устанавливает обработчик, только если он ещё не задан
	public void setListener(TextWidgetListener listener){
		// A second call is ignored while a listener is set; call clearListener first to replace
		// it.
		if (this.listener == null) {
			this.listener = listener;
		}
	}
	
	@Override
	public PositionStorage createBookModel(Book book) {
		return new PositionStorage(this, book);
	}
	
	@Override
	public PageTapHandler createTapHandler() {
		// The handler forwards control visibility to the listener and checks for null because
		// clearListener may have reset it.
		return new PageTapHandler(this, new PageTapHandler.PageTapListener() {
			@Override
			public void onUiShown() {
				if (listener != null) listener.onControlsShown();
			}
			
			@Override
			public void onUiHidden() {
				if (listener != null) listener.onControlsHidden();
			}
		});
	}
	
	public void clearListener(){
		listener = null;
	}
	
	public void refresh() {
		TextViewHelper.repaint(this);
	}
	
	// переключение цветового профиля
	public void applyColorProfile(String colorProfileName) {
		// Shows the system bars of the activity found from this view, repaints, and then applies
		// the named profile through TextStyler.
		WindowUtils.showSystemBars(ActivityFinder.findActivity(this));
		TextViewHelper.repaint(this);
		TextStyler.applyColorProfile(this, colorProfileName);
	}
	
	// возвращает имя цветового профиля
	public String getColorProfileName() {
		return getColorProfile().name;
	}
	
	@Override
	public void drawTapArea(Canvas canvas, Point point, boolean isUndoArea) {
		DirectionMarker.drawMarker(this, canvas, point, isUndoArea);
	}
	
	@Override
	public void showNavigation() {
		// Passes an empty list of rectangles, so the buttons are not tied to a selected region;
		// the handler receives the listener as it is at the time of the call.
		NavigationButtons.showButtons(this, Collections.emptyList(), new PageItemHandler(this, listener));
	}
	
	@Override
	public void updateStyle() {
		TextStyler.update(this);
	}
	
	// реакция на изменение страницы
	@Override
	public void onPageTurned() {
		TextStyler.updatePosition(this);
		TextViewHelper.updatePosition(this);
		
		if (listener != null) {
			// The position's page number has 1 subtracted before it is reported, so page 5 is
			// reported as 4.
			listener.onPageChanged(getPagePosition().page-1);
		}
	}
	
	@Override
	public void showInfo(String text) {
		InfoBanner.showInfo(this, text, infoAnchorId);
	}
	
	@Override
	public void showToast(String text) {
		Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
	}
	
	// при выделении текста показывается панель для выделенного фрагмента
	@Override
	public void onTextSelected() {
		final SelectedText selected = getSelectedTextData();
		if (selected != null) {
			// The buttons are placed against the selection's rectangles; when there is no
			// selection data, nothing is shown.
			NavigationButtons.showButtons(this, selected.region.getRects(), new PageItemHandler(this, listener));
		}
	}
	
	/**
	 * Callbacks through which this widget reports page and control changes to its host.
	 */
	public interface TextWidgetListener{
		void onPageChanged(int currentPage);
		void onControlsShown();
		void onControlsHidden();
		void onMessage(String message);
	}
}
