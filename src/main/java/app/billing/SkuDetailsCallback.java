/*
 * Receives SKU details for a SkuDetailsRequest and stores each one, keyed by SKU, in the manager's
 * detail map. When the request carries a completion task, that task runs and nothing else happens.
 * Only a request without one, the last in loadSkuDetails's chain, checks the map and enables ads
 * through the listener if the map is still empty.
 */
package app.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * Billing service callback: receives details on catalog products.
 */
public class SkuDetailsCallback implements SkuDetailsResponseListener {
  public final SkuDetailsRequest request;

  public SkuDetailsCallback(SkuDetailsRequest req) {
    request = req;
  }

  @Override
  public void onSkuDetailsResponse(
      BillingResult billingResult,
      List<SkuDetails> list) {
    if (billingResult.getResponseCode() ==
      BillingClient.BillingResponseCode.OK &&
      list != null &&
      list.size() > 0) {
      for (SkuDetails details : list) {
        request.manager.getSkuDetails().put(
                details.getSku(),
                details);
      }
    }
    if (request.onComplete != null) {
      request.onComplete.run();
      return;
    }
    if (request.manager.getSkuDetails().size() == 0 &&
            request.manager.listener != null) {
      request.manager.listener.onAdsEnabled();
    }
  }
}
