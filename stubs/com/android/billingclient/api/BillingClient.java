// Stand-in for Google Play Billing: talks to no Google service and answers as Play does for a
// player who has bought nothing.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.List;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        /**
         * 2 in this stub; in Play Billing BILLING_UNAVAILABLE is 3 and 2 is SERVICE_UNAVAILABLE.
         */
        public static final int BILLING_UNAVAILABLE = 2;
    }
    public static final class ProductType {
        public static final String INAPP = "inapp";
    }
    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult productResult);
    }
    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
    }
    public static final class QueryProductDetailsResult {
        public List<ProductDetails> getProductDetailsList() { return Collections.emptyList(); }
    }

    final Context context;
    PurchasesUpdatedListener listener;
    PendingPurchasesParams pendingPurchases;
    boolean autoReconnect;

    private BillingClient(Context context) { this.context = context; }

    public static Builder newBuilder(Context context) { return new Builder(context); }

    public static final class Builder {
        private final BillingClient client;

        private Builder(Context context) { client = new BillingClient(context); }

        public Builder setListener(PurchasesUpdatedListener listener) { client.listener = listener; return this; }
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            client.pendingPurchases = params;
            return this;
        }
        public Builder enableAutoServiceReconnection() { client.autoReconnect = true; return this; }
        public BillingClient build() { return client; }
    }

    public boolean isReady() { return false; }

    public void startConnection(BillingClientStateListener listener) {
        // Answers at once on the calling thread with BILLING_UNAVAILABLE, unlike Play Billing,
        // which connects to Play and answers asynchronously.
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), new QueryProductDetailsResult());
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), Collections.emptyList());
    }

    /**
     * Always BILLING_UNAVAILABLE here, where Play Billing would open its purchase flow.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
    }

    public void endConnection() {}
}
