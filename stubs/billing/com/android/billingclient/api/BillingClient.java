// Stand-in for Google Play Billing: com.android.billingclient.api.BillingClient (members that the app calls, plus
// test-only setTestPurchase/clearTestPurchases).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * A billing connection with no store behind it. It connects, lists every product that it is asked
 * for (title "product id (app name)", one unit of the default locale's currency), and takes no
 * payment: the purchase sheet that launchBillingFlow opens answers USER_CANCELED. The user holds no
 * purchase unless a test's own call to setTestPurchase gives one. Every listener is called on the
 * main thread.
 */
public final class BillingClient {
    private static final int OK = 0;
    private static final int SERVICE_DISCONNECTED = -1;
    private static final int FEATURE_NOT_SUPPORTED = -2;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_NOT_OWNED = 8;
    /** Features this stand-in serves: "fff" is the library's FeatureType.PRODUCT_DETAILS. */
    private static final String[] SUPPORTED_FEATURES = {"fff"};

    /** The purchases that the user holds, shared by every client (only setTestPurchase adds one). */
    private static final List<Purchase> heldPurchases = new ArrayList<>();
    /** Connected clients, told of a purchase that setTestPurchase makes. */
    private static final List<BillingClient> connectedClients = new ArrayList<>();

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ProductDetails> listedProducts = new ArrayList<>();
    private boolean connected = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            this.pendingPurchases = true;
            return this;
        }

        public BillingClient build() {
            if (listener == null)
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            if (!pendingPurchases)
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        synchronized (BillingClient.class) {
            connected = true;
            if (!connectedClients.contains(this)) connectedClients.add(this);
        }
        // Always OK at once with no store behind it, whereas the library binds to the Play billing
        // service and can answer an error such as BILLING_UNAVAILABLE.
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(OK)));
    }

    public void endConnection() {
        synchronized (BillingClient.class) {
            connected = false;
            connectedClients.remove(this);
        }
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!isConnected()) return new BillingResult(SERVICE_DISCONNECTED);
        for (String supported : SUPPORTED_FEATURES) {
            if (supported.equals(feature)) return new BillingResult(OK);
        }
        return new BillingResult(FEATURE_NOT_SUPPORTED);
    }

    /** Lists one ProductDetails for each product asked for, in the order asked. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!isConnected()) {
            mainHandler.post(() -> listener.onProductDetailsResponse(new BillingResult(SERVICE_DISCONNECTED), new ArrayList<>()));
            return;
        }
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            details.add(describe(product.productId, product.productType));
        }
        synchronized (listedProducts) {
            listedProducts.addAll(details);
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(new BillingResult(OK), details));
    }

    /** Lists the held purchases of the asked product type (none unless a test set one). */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!isConnected()) {
            mainHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(SERVICE_DISCONNECTED), new ArrayList<>()));
            return;
        }
        List<Purchase> found = new ArrayList<>();
        if ("inapp".equals(params.productType)) {
            synchronized (BillingClient.class) {
                found.addAll(heldPurchases);
            }
        }
        mainHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(OK), found));
    }

    /** Consumes a held, completed purchase (it is no longer held); any other token is ITEM_NOT_OWNED. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        int code;
        if (!isConnected()) {
            code = SERVICE_DISCONNECTED;
        } else {
            code = ITEM_NOT_OWNED;
            synchronized (BillingClient.class) {
                for (Purchase purchase : heldPurchases) {
                    if (purchase.getPurchaseToken().equals(params.purchaseToken) && purchase.getPurchaseState() == 1) {
                        heldPurchases.remove(purchase);
                        code = OK;
                        break;
                    }
                }
            }
        }
        BillingResult result = new BillingResult(code);
        mainHandler.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    /**
     * Opens the purchase sheet of products that this client listed (OK; anything else
     * ITEM_UNAVAILABLE). There is no store to pay in, so the buyer's answer, posted to the
     * PurchasesUpdatedListener, is USER_CANCELED with no purchase, unless a test's own call has set
     * a purchase of that product: then that purchase comes to the listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isConnected()) return new BillingResult(SERVICE_DISCONNECTED);
        if (params.productDetailsParamsList.isEmpty()) return new BillingResult(ITEM_UNAVAILABLE);
        synchronized (listedProducts) {
            for (BillingFlowParams.ProductDetailsParams p : params.productDetailsParamsList) {
                if (!listedProducts.contains(p.productDetails)) return new BillingResult(ITEM_UNAVAILABLE);
            }
        }
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        List<Purchase> bought = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : heldPurchases) {
                if (purchase.productId.equals(productId)) bought.add(purchase);
            }
        }
        BillingResult answer = new BillingResult(bought.isEmpty() ? USER_CANCELED : OK);
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(answer, bought.isEmpty() ? null : bought));
        return new BillingResult(OK);
    }

    /**
     * TEST ONLY: gives the user a one-time ("inapp") purchase of productId, as if it had been bought
     * in the store: purchaseState 1 PURCHASED or 2 PENDING, with the obfuscated ids that the app's
     * billing flow would have set. The purchase is held (queryPurchasesAsync lists it until it is
     * consumed) and every connected client's PurchasesUpdatedListener is told of it. Nothing in the
     * app calls this.
     */
    public static Purchase setTestPurchase(String productId, int purchaseState,
                                           String obfuscatedAccountId, String obfuscatedProfileId) {
        String orderId = "GPA." + UUID.randomUUID().toString().substring(0, 19).toUpperCase(Locale.ROOT);
        String token = UUID.randomUUID().toString().replace("-", "");
        Purchase purchase = new Purchase(productId, orderId, token, purchaseState,
                new AccountIdentifiers(obfuscatedAccountId, obfuscatedProfileId));
        List<BillingClient> clients;
        synchronized (BillingClient.class) {
            heldPurchases.add(purchase);
            clients = new ArrayList<>(connectedClients);
        }
        for (BillingClient client : clients) {
            List<Purchase> updated = new ArrayList<>();
            updated.add(purchase);
            client.mainHandler.post(() -> client.purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(OK), updated));
        }
        return purchase;
    }

    /** TEST ONLY: the user holds no purchase any more. Nothing in the app calls this. */
    public static void clearTestPurchases() {
        synchronized (BillingClient.class) {
            heldPurchases.clear();
        }
    }

    private boolean isConnected() {
        synchronized (BillingClient.class) {
            return connected;
        }
    }

    private ProductDetails describe(String productId, String productType) {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence appName = info != null ? info.loadLabel(context.getPackageManager()) : context.getPackageName();
        Currency currency = null;
        try {
            currency = Currency.getInstance(Locale.getDefault());
        } catch (IllegalArgumentException e) {
        }
        // Falls back to USD when the default locale has no currency of its own, whereas the
        // library gives the store's price in the buyer's currency.
        if (currency == null) currency = Currency.getInstance("USD");
        long priceMicros = 1000000L;
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        format.setCurrency(currency);
        String formattedPrice = format.format(priceMicros / 1000000.0);
        return new ProductDetails(productId, productType, productId + " (" + appName + ")",
                new ProductDetails.OneTimePurchaseOfferDetails(formattedPrice, priceMicros, currency.getCurrencyCode()));
    }
}
