/*
 * onBillingServiceDisconnected is never called. A set-up dropped through dropNextSetup comes only
 * as SERVICE_DISCONNECTED to onBillingSetupFinished, and every later call answers
 * SERVICE_DISCONNECTED until startConnection runs again. Play Billing's client reports a lost
 * service through onBillingServiceDisconnected.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Billing's BillingClient (the Play store cannot be reached here). It
 * answers as a store where nothing was bought: set-up succeeds, no product has details, a
 * purchase flow cannot complete, and only purchases a test places in {@link #owned} are found.
 * Listeners are called back on the main looper, as the store does.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    /** The store's in-app purchases for this device: empty unless a test calls purchaseForTest. */
    public static final List<Purchase> owned = new ArrayList<>();
    /** Set by a test: the store drops the next set-up, as when its service goes away. */
    public static boolean dropNextSetup;

    /** Test hook: the store records a completed, unacknowledged purchase of sku. */
    public static Purchase purchaseForTest(String sku) {
        Purchase purchase = new Purchase(sku, sku + "-token-" + owned.size());
        owned.add(purchase);
        return purchase;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        public Builder enablePendingPurchases() {
            return this;
        }

        /** No purchase flow completes here, so purchases are never updated. */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    final Handler main = new Handler(Looper.getMainLooper());
    boolean ready;

    public void startConnection(BillingClientStateListener listener) {
        int code = dropNextSetup ? BillingResponseCode.SERVICE_DISCONNECTED : BillingResponseCode.OK;
        dropNextSetup = false;
        ready = code == BillingResponseCode.OK;
        main.post(() -> listener.onBillingSetupFinished(new BillingResult(code)));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * The answer to a call: SERVICE_DISCONNECTED until set up, ITEM_NOT_OWNED for a purchase the
     * store does not hold, else OK.
     */
    BillingResult answer(boolean owned) {
        return new BillingResult(!ready ? BillingResponseCode.SERVICE_DISCONNECTED
                : owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
    }

    /**
     * The feature argument is ignored: once ready, every feature is reported supported, whereas
     * the Play Store answers per feature.
     */
    public BillingResult isFeatureSupported(String feature) {
        return answer(true);
    }

    /**
     * The params are ignored and the list is always empty, even for products the Play Store would
     * describe.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        BillingResult result = answer(true);
        main.post(() -> listener.onSkuDetailsResponse(result, new ArrayList<>()));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        BillingResult result = answer(true);
        // Subscriptions are never listed, even when owned holds purchases.
        List<Purchase> list = ready && SkuType.INAPP.equals(skuType) ? new ArrayList<>(owned) : new ArrayList<>();
        main.post(() -> listener.onQueryPurchasesResponse(result, list));
    }

    /** No product has details here, so a purchase flow cannot start. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(ready ? BillingResponseCode.BILLING_UNAVAILABLE : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = find(params.purchaseToken);
        BillingResult result = answer(purchase != null);
        if (result.getResponseCode() == BillingResponseCode.OK) {
            purchase.acknowledged = true;
        }
        main.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    /** A consumed purchase is no longer owned, so it can be bought again. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = find(params.purchaseToken);
        BillingResult result = answer(purchase != null);
        if (result.getResponseCode() == BillingResponseCode.OK) {
            owned.remove(purchase);
        }
        main.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    Purchase find(String token) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(token)) {
                return purchase;
            }
        }
        return null;
    }
}
