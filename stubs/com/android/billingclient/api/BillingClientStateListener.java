// Stand-in for Google Play Billing: talks to no Google service and answers as Play does for a
// player who has bought nothing.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);
    void onBillingServiceDisconnected();
}
