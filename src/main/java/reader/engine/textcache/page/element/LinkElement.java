/*
 * Tap handler for linked words. It accepts only WordElements that carry a link and routes them by
 * link kind: internal links go to openLabel, external ones to the extended widget's listener.
 */
package reader.engine.textcache.page.element;

import android.graphics.Point;

import org.zenvovel.text.widget.TextWidget;

import app.reader.textcache.model.ElementSequence;
import reader.core.text.region.LayoutElement;
import reader.core.text.region.WordElement;
import reader.core.text.widget.PageElement;
import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.customview.TextWidgetExt;

/** A tap on a link: a link into the book goes there (a note opens over the page), a web link goes to the listener. */
public final class LinkElement extends PageElement {
    public LinkElement(TextWidget widget) {
        super(widget, WordElement.class);
    }

    @Override
    public boolean accepts(LayoutElement element) {
        // The cast cannot fail: super.accepts has already checked the type.
        return super.accepts(element) && ((WordElement) element).link != null;
    }

    @Override
    public void apply(LayoutElement element, Point point) {
        final WordElement word = (WordElement) element;
        // Every kind other than EXTERNAL_LINK counts as internal. An external link is dropped
        // silently when the widget is not a TextWidgetExt or has no listener.
        if (word.linkKind != ElementSequence.EXTERNAL_LINK) {
            widget.openLabel(word.link);
        } else if (widget instanceof TextWidgetExt && ((TextWidgetExt) widget).listener != null) {
            ((TextWidgetExt) widget).listener.onMessage(word.link);
        }
    }
}
