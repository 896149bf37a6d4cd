/*
 * Holds the string resource id that SocialSettings uses as the default share text.
 */
package app.social;

import org.zenvovel.text.provider.R;

public final class SocialStringIds {
    public static final int tweetTextResId;

    static {
        tweetTextResId = R.string.fbreader_string_share_list_default_text;
    }
}
