// Stand-in for Google Play Billing: com.android.billingclient.api.QueryPurchasesParams.
package com.android.billingclient.api;

/** The product type ("inapp" or "subs") whose held purchases BillingClient.queryPurchasesAsync lists. */
public final class QueryPurchasesParams {
    final String productType;

    private QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String productType;

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            if (productType == null) throw new IllegalArgumentException("Product type must be set");
            return new QueryPurchasesParams(productType);
        }
    }
}
