package com.android.billingclient.api;

/** Stand-in for Google Play Billing's BillingResult: the store's response code. */
public class BillingResult {

    final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
