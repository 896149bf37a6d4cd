/*
 * Holds one string resource id, set in a static initializer.
 */
package app.res.ids;

import org.zenvovel.text.provider.R;

public final class LinkStringIds {
    public static final int textResId;

    static {
        textResId = R.string.fbreader_text_freememorybook_link;
    }
}
