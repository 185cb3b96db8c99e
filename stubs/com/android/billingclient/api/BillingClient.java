// Stand-in for Play Billing used by this app under Robolectric; it answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Catalogue, purchases and built clients are process-wide; only the *ForTest methods add to them.
public final class BillingClient {
    private static final Object LOCK = new Object();
    private static final List<ProductDetails> CATALOGUE = new ArrayList<>();
    private static final List<Purchase> PURCHASES = new ArrayList<>();
    private static final List<BillingClient> CLIENTS = new ArrayList<>();
    private static long lastToken;

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored; Play Billing needs it to bind to the Play Store's billing service.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {}

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }

        /**
         * Nothing is checked here, where Play Billing's build throws IllegalArgumentException
         * without a listener or without enablePendingPurchases.
         */
        public BillingClient build() {
            BillingClient client = new BillingClient(listener);
            synchronized (LOCK) {
                CLIENTS.add(client);
            }
            return client;
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Setup always reports 0 (OK) on a later main-looper turn, and
        // onBillingServiceDisconnected is never called, while Play Billing can fail setup or lose
        // the service.
        post(() -> stateListener.onBillingSetupFinished(new BillingResult(0)));
    }

    /**
     * Every held purchase of the type is returned, acknowledged or not, with no check that
     * startConnection has run, which Play Billing requires before queries.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        synchronized (LOCK) {
            for (Purchase purchase : PURCHASES) {
                if (purchase.productType.equals(params.productType)) {
                    found.add(purchase);
                }
            }
        }
        post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(0), found));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
            ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (LOCK) {
            for (QueryProductDetailsParams.Product wanted : params.productList) {
                for (ProductDetails details : CATALOGUE) {
                    if (details.getProductId().equals(wanted.productId)
                            && details.getProductType().equals(wanted.productType)) {
                        found.add(details);
                    }
                }
            }
        }
        QueryProductDetailsResult result = new QueryProductDetailsResult(found);
        post(() -> responseListener.onProductDetailsResponse(new BillingResult(0), result));
    }

    // Nothing can be bought: 3 is "billing unavailable".
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(3);
    }

    // Answers 0 when a held purchase has the token, else 8 ("item not owned").
    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener responseListener) {
        int code = 8;
        synchronized (LOCK) {
            for (Purchase purchase : PURCHASES) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    purchase.acknowledged = true;
                    code = 0;
                }
            }
        }
        BillingResult result = new BillingResult(code);
        post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    // A product of the same id and type replaces the earlier one.
    public static void addProductForTest(String productId, String productType, String formattedPrice,
            String billingPeriod) {
        ProductDetails details = new ProductDetails(productId, productType, formattedPrice, billingPeriod);
        synchronized (LOCK) {
            CATALOGUE.removeIf(d -> d.getProductId().equals(productId) && d.getProductType().equals(productType));
            CATALOGUE.add(details);
        }
    }

    public static Purchase purchaseForTest(String productId, String productType) {
        Purchase purchase;
        List<BillingClient> clients;
        synchronized (LOCK) {
            purchase = new Purchase(productId, productType, "test-token-" + (++lastToken));
            PURCHASES.add(purchase);
            clients = new ArrayList<>(CLIENTS);
        }
        List<Purchase> update = Collections.singletonList(purchase);
        for (BillingClient client : clients) {
            if (client.listener != null) {
                post(() -> client.listener.onPurchasesUpdated(new BillingResult(0), update));
            }
        }
        return purchase;
    }

    public static void resetForTest() {
        synchronized (LOCK) {
            CATALOGUE.clear();
            PURCHASES.clear();
            CLIENTS.clear();
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
