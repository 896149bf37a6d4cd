package app.billing;

import com.android.billingclient.api.BillingClient;

import java.util.Arrays;
import java.util.List;

/**
 * SKUs offered by the app, grouped by product type.
 */
public final class SkuCatalog {
  public static final String[] inAppSkus =
      new String[] {"remove_ads_v1", "donate_v1"};
  public static final String[] noSkus = new String[] {};

  /**
   * Returns the SKUs offered for a product type.
   *
   * @param type BillingClient.SkuType (String): "inapp" - Google Play In-app
   * Billing products; "subs" - Google Play subscription products.
   * @return in-app SKUs for "inapp", an empty list for any other type
   */
  public static List<String> getSkus(final String type) {
    // A null type throws NullPointerException. Only INAPP yields SKUs, so every other type,
    // subscriptions included, gets an empty list.
    if (type.equals(BillingClient.SkuType.INAPP))
      return Arrays.asList(inAppSkus);
    return Arrays.asList(noSkus);
  }
}
