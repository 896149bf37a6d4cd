/*
 * Obtains four social options from the provider config store with their defaults. Only the two
 * enable flags are kept as fields; TextCursor checks them before adding a custom link.
 */
package app.social;

import android.content.Context;

import app.config.BooleanOption;
import app.config.ProviderConfigStore;

public class SocialSettings {
	public final BooleanOption twitterEnabled;
	public final BooleanOption goodreadsEnabled;

	public SocialSettings(Context context) {
		ProviderConfigStore providerConfigStore = ProviderConfigStore.getInstance(context);
		twitterEnabled = providerConfigStore.booleanOption("Social", "EnableTwitter", true);
		providerConfigStore.stringOption("Social", "TweetText", context.getString(SocialStringIds.tweetTextResId));
		providerConfigStore.booleanOption("Social", "CoverInTweet", true);
		goodreadsEnabled = providerConfigStore.booleanOption("Social", "EnableGoodreads", false);
	}
}
