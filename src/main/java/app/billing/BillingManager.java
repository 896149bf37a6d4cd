/*
 * Wraps a billing client so the app can learn whether the ad removal product is owned, consume
 * donations and launch purchase flows. The constructor connects at once. A successful connection
 * loads SKU details into skuDetailsMap and then queries owned purchases. Every purchase result,
 * whether queried or pushed through onPurchasesUpdated, goes through processPurchases into the
 * shared purchases list, and updateAdsState then reports the ads state to the listener. Calls that
 * need the service go through executeWhenConnected, which runs them now or after a new connection
 * succeeds, and failing BillingResults are routed to handleBillingError.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3.R;

public class BillingManager implements PurchasesUpdatedListener {
  public interface BillingListener {
    void showError(int errorid);
    void onAdsEnabled();
    void onAdsDisabled();
  }
  /**
   * Becomes null after disconnect; queryPurchases, isSubscriptionSupported and SkuDetailsRequest
   * check for null before using it.
   */
  public BillingClient billingClient;
  public BillingListener listener;
  /**
   * Holds each purchase in the PURCHASED state seen by this object; entries are added without
   * duplicates and never removed, and updateAdsState scans it.
   */
  public final List<Purchase> purchases = new ArrayList<>();
  /**
   * Filled by SkuDetailsCallback, keyed by SKU; loadSkuDetails replaces it with a fresh map each
   * time it runs.
   */
  public Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
  /**
   * Set true when setup succeeds and false when the service reports a disconnect;
   * executeWhenConnected relies on it to decide whether to connect first.
   */
  public boolean connected;
  /**
   * Records that ads must be disabled because updateAdsState ran with no listener; setListener
   * delivers it once and clears it.
   */
  public boolean pendingAdsRemoved = false;
  /**
   * Purchase tokens already sent for consumption, created lazily by consumePurchase so each
   * donation token is consumed at most once per instance.
   */
  public Set<String> acknowledgedDonations;

  public BillingManager(Context appContext) {
    BillingClient.Builder builder = BillingClient.newBuilder(appContext);
    // Allows purchases that are paid later; they reach processPurchases in a state other than
    // PURCHASED and are skipped there.
    builder.enablePendingPurchases();
    builder.setListener(this); // set as a listener
    this.billingClient = builder.build();
    connect();
  }

  public final void startConnection(final Runnable onConnected) {
    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(
          final BillingResult billingResult) {
        if (billingResult.getResponseCode() ==
            BillingClient.BillingResponseCode.OK) {
          connected = true;
          if (onConnected != null) onConnected.run();
        }
        // Every setup result, OK included, is passed on here; OK matches no case in
        // handleBillingError, so only failures have an effect.
        handleBillingError(billingResult);
      }

      @Override
      public void onBillingServiceDisconnected() {
        connected = false;
      }
    });
  }

  /**
   * Ends the connection only when the client is ready; a client that is not ready is kept, and the
   * connected flag is not changed here.
   */
  public void disconnect() {
    if (billingClient != null && billingClient.isReady()) {
      billingClient.endConnection();
      billingClient = null;
    }
  }

  /**
   * A listener is stored only when none is set, so clearListener must come before swapping
   * listeners. An ads removal deferred by updateAdsState is delivered here.
   */
  public void setListener(BillingListener lst) {
    if (listener == null)
      listener = lst;
    if (pendingAdsRemoved) {
      listener.onAdsDisabled();
      pendingAdsRemoved = false;
    }
  }

  public void clearListener() {
    listener = null;
  }

  /**
   * Does nothing if the client is already ready. Otherwise, after a successful setup, SKU details
   * are requested first and purchases queried second; both answer asynchronously and fill separate
   * structures.
   */
  public final void connect() {
    if (!billingClient.isReady())
      startConnection(
          new Runnable() {
            @Override
            public void run() {
              loadSkuDetails();
              queryPurchases();
            }
          });
  }

  /**
   * Handles errors returned by Google Play. Program behaviour depends on a
   * failure reason, e.g. it may re-request purchases, start re-trying
   * connection to a billing service or show an error message.
   *
   * @param value BillingResult returned by requests to a billing service
   */
  public final void handleBillingError(
      BillingResult value) {
    // Only three codes lead to action; OK, USER_CANCELLED and every other code fall through with
    // no effect.
    switch (value.getResponseCode()) {
    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
      if (listener != null)
        listener.showError(R.string.err_service_disconnected);
      // Reconnecting also reloads SKU details and requeries purchases, but only when the client is
      // not ready.
      connect();
      break;

    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
      // The store reports ownership that the local list may lack, so purchases are fetched again
      // to resync.
      queryPurchases();
      break;

    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
      if (listener != null)
        listener.showError(R.string.err_no_internet);
      break;
    }
  }

  /**
   * Requests the purchases of one-time products and, if supported, of
   * subscriptions, then updates the ads state.
   */
  public void queryPurchases() {
    executeWhenConnected(new Runnable() {
      @Override
      public void run() {
        // The client can be null after disconnect, or not ready while connected is still true; the
        // query is then dropped without updating the ads state.
        if (billingClient == null || !billingClient.isReady()) return;

        billingClient.queryPurchasesAsync(
            BillingClient.SkuType.INAPP, new PurchasesResponseListener(){
          @Override
          public void onQueryPurchasesResponse(BillingResult billingResult,
                                List<Purchase> list) {
            // A failed in-app query still moves on to subscriptions. updateAdsState runs once at
            // the end of either branch, after whatever results came back have been stored.
            if (billingResult.getResponseCode() ==
                BillingClient.BillingResponseCode.OK)
              processPurchases(list);
            // query subscriptions only if
            // subscriptions are supported
            if (isSubscriptionSupported())
              billingClient.queryPurchasesAsync(
                  BillingClient.SkuType.SUBS,
                  new PurchasesResponseListener(){
                @Override
                public void onQueryPurchasesResponse(
                    BillingResult billingResult,
                    List<Purchase> list) {
                  if (billingResult.getResponseCode() ==
                      BillingClient.
                          BillingResponseCode.OK)
                    processPurchases(list);
                  updateAdsState();
                }});
            else
              updateAdsState();
          }});
      }});
  }

  /**
   * For example, a pending purchase is skipped entirely, while a purchased one is stored before
   * its SKUs are handled. The list must not be null.
   */
  public final void processPurchases(
      final List<Purchase> list) {
    list.size();
    for (Purchase purchase: list) {
      if (purchase.getPurchaseState() ==
              Purchase.PurchaseState.PURCHASED) {
        addPurchase(purchase);
        for (String sku: purchase.getSkus()) {
          // donations are consumed, the ad removal product is acknowledged
          if (sku.equals("donate_v1")) {
            consumePurchase(purchase);
            // Moves to the next SKU of the same purchase; other SKUs in that purchase are still
            // checked.
            continue;
          }
          if (sku.equals("remove_ads_v1") && !purchase.isAcknowledged())
            acknowledgePurchase(purchase);
        }
      } else {
        purchase.getPurchaseState();
      }
    }
  }

  /**
   * Relies on Purchase.equals to avoid storing the same purchase twice when it is reported by both
   * a query and an update.
   */
  public final void addPurchase(final Purchase purchase) {
    if (!purchases.contains(purchase))
      purchases.add(purchase);
  }

  /**
   * Acknowledges by purchase token once connected; nothing is done with the response, and a later
   * query that still finds the purchase unacknowledged acknowledges it again.
   */
  public final void acknowledgePurchase(final Purchase purchase) {
    executeWhenConnected(new Runnable() {
      @Override
      public void run() {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(
            acknowledgePurchaseParams,
            new AcknowledgePurchaseResponseListener(){
          @Override
          public void onAcknowledgePurchaseResponse(
              BillingResult billingResult) {
            billingResult.getResponseCode();
          }});
      }});
  }

  /**
   * The token is recorded before the request is sent, so a second call with the same token returns
   * early even while the first consumption is still running.
   */
  public final void consumePurchase(final Purchase purchase) {
    if (acknowledgedDonations == null)
      acknowledgedDonations = new HashSet<>();
    else if (acknowledgedDonations.contains(purchase.getPurchaseToken()))
      return;
    acknowledgedDonations.add(purchase.getPurchaseToken());

    final ConsumeResponseListener listener = new ConsumeResponseListener() {
      @Override
      public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        billingResult.getResponseCode();
      }
    };
    executeWhenConnected(new Runnable() {
      @Override
      public void run() {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.consumeAsync(consumeParams, listener);
      }});
  }

  /**
   * Stored purchases are never removed, so once a removal purchase is seen, ads stay disabled for
   * the life of this object. With no listener only a disable is deferred, through
   * pendingAdsRemoved; an enable is dropped.
   */
  public final void updateAdsState() {
    boolean isPurchased = false;
    for (Purchase purchase: purchases) {
      // only an owned ad removal product counts
      if (purchase.getSkus().contains("remove_ads_v1"))
        isPurchased = true;
    }
    if (!isPurchased) {
      if (listener != null)
        listener.onAdsEnabled();
    } else if (listener != null)
      listener.onAdsDisabled();
    else
      pendingAdsRemoved = true;
  }

  /**
   * Runs a billing flow for the given SKU if subscriptions are supported.
   *
   * @param activity Owner activity required to launch the billing flow
   * @param skuDetails Represents SKU whose purchase flow is launched
   */
  public void launchPurchaseFlow(
      final Activity activity,
      final SkuDetails skuDetails) {
    // The flow starts only when the subscription feature check passes, whatever the type of the
    // given SKU; otherwise that check shows an error and nothing is launched.
    if (this.isSubscriptionSupported())
      executeWhenConnected(new Runnable() {
        @Override
        public void run() {
          BillingFlowParams flowParams =
                  BillingFlowParams.newBuilder()
                          .setSkuDetails(skuDetails)
                          .build();
          billingClient.launchBillingFlow(activity, flowParams);
        }});
  }

  /**
   * Returns true only for an OK result. Any other result also shows an error through the listener,
   * so both queryPurchases and launchPurchaseFlow can trigger that message.
   */
  public final boolean isSubscriptionSupported() {
    if (billingClient == null) return false;
    BillingResult billingResult =
        billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
    if (billingResult.getResponseCode() !=
          BillingClient.BillingResponseCode.OK) {
      if (listener != null)
        listener.showError(
            R.string.err_subscription_not_supported);
    }
    boolean supported = (billingResult.getResponseCode() ==
        BillingClient.BillingResponseCode.OK);

    return supported;
  }

  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
    // A null list with an OK code is treated as an error. USER_CANCELLED matches no case in
    // handleBillingError, so a cancelled flow has no visible effect.
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
            null != list) {
      processPurchases(list);
      updateAdsState();
    } else
      // Handle any other error codes such as
      // USER_CANCELLED, ITEM_ALREADY_OWNED, DEVELOPER_ERROR, etc.
      handleBillingError(billingResult);
  }

  /**
   * Uses the connected flag, not the client's readiness. When it is false, a new connection is
   * started and the task runs only if that setup succeeds; a failed setup drops the task.
   */
  public final void executeWhenConnected(final Runnable onConnected) {
    if (connected)
      onConnected.run();
    else
      startConnection(onConnected);
  }

  /**
   * Wraps the query in a SkuDetailsRequest so it can be deferred until a connection exists.
   */
  public final void requestSkuDetails(
          SkuDetailsParams.Builder builder,
          String skuType, Runnable onComplete) {
    executeWhenConnected(
            new SkuDetailsRequest(this, builder,
                    skuType, onComplete));
  }

  /**
   * Subscription details are requested first and in-app details only after that response, so both
   * write into the same fresh map in turn. SkuCatalog lists no subscription SKUs, so the first
   * request asks for an empty list. The second request has no completion task, which makes
   * SkuDetailsCallback check for an empty map.
   */
  public final void loadSkuDetails() {
    skuDetailsMap = new HashMap<>();
    SkuDetailsParams.Builder subs = SkuDetailsParams.newBuilder();
    subs.setSkusList(SkuCatalog.getSkus(
            BillingClient.SkuType.SUBS))
            .setType(BillingClient.SkuType.SUBS);
    requestSkuDetails(
            subs, BillingClient.SkuType.SUBS,
        new Runnable() {
          @Override
          public void run() {
            SkuDetailsParams.Builder inapp = SkuDetailsParams.newBuilder();
            inapp.setSkusList(SkuCatalog.getSkus(
                    BillingClient.SkuType.INAPP))
                    .setType(BillingClient.SkuType.INAPP);
            requestSkuDetails(
                    inapp, BillingClient.SkuType.INAPP, null);
          }});
  }

  public Map<String, SkuDetails> getSkuDetails() {
    return skuDetailsMap;
  }
}
