// Stand-in for Google Play Billing: com.android.billingclient.api.Purchase.
package com.android.billingclient.api;

/** A purchase held by the user. In the stand-in only a test's own BillingClient.setTestPurchase makes one. */
public final class Purchase {
    final String productId;
    private final String orderId;
    private final String purchaseToken;
    private final int purchaseState;
    private final AccountIdentifiers accountIdentifiers;

    Purchase(String productId, String orderId, String purchaseToken, int purchaseState,
             AccountIdentifiers accountIdentifiers) {
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.accountIdentifiers = accountIdentifiers;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    public String getOrderId() {
        return orderId;
    }

    /** 1 PURCHASED, 2 PENDING (0 UNSPECIFIED_STATE). */
    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
