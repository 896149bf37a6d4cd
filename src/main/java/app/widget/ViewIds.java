package app.widget;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;

/** The ids of the overlay views and of the tag that holds a view's running fade. */
public final class ViewIds {
    public static final int navigationButtons = R.id.navigationButtons;
    public static final int firstButton = R.id.firstButton;
    public static final int secondButton = R.id.secondButton;
    public static final int thirdButton = R.id.thirdButton;
    public static final int fourthButton = R.id.fourthButton;
    public static final int fifthButton = R.id.fifthButton;
    public static final int infoView = R.id.infoView;
    public static final int animatorTag = R.id.animatorTag;
}
