// Stand-in for Google Play Billing: com.android.billingclient.api.BillingResult.
package com.android.billingclient.api;

/** The response code of a billing call: 0 OK, 1 USER_CANCELED, 4 ITEM_UNAVAILABLE, -1 SERVICE_DISCONNECTED, ... */
public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
