package com.android.billingclient.api;

/** Stand-in for Google Play Billing's SkuDetails: a product's details (the stand-in store has none). */
public class SkuDetails {

    String sku;

    public String getSku() {
        // Always null, since nothing here sets sku; the library gives the product id.
        return sku;
    }
}
