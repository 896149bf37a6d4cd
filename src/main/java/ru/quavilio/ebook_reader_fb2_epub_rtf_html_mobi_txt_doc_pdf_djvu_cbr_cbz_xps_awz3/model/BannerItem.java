/*
 * Immutable record of one banner entry: two strings named banner and bigbar, a url, a package
 * name, an int weight and an own flag, all set once in the constructor and only read through
 * getters.
 */
package ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.model;

public class BannerItem {
    private String url;
    private String packageName;
    private int weight;
    private String banner;
    private String bigbar;
    private boolean own;

    /**
     * The argument order differs from the field order: banner and bigbar come first, so passing
     * url in their place still compiles.
     */
    public BannerItem(String banner, String bigbar, String url, String packageName, int weight, boolean own) {
        this.url = url;
        this.packageName = packageName;
        this.weight = weight;
        this.banner = banner;
        this.bigbar = bigbar;
        this.own = own;
    }

    public String getBanner() {
        return banner;
    }

    public String getBigbar() {
        return bigbar;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getUrl() {
        return url;
    }

    public int getWeight() {
        return weight;
    }

    public boolean isOwn() {
        return own;
    }
}
