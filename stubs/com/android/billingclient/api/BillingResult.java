// Stand-in for Google Play Billing: talks to no Google service and answers as Play does for a
// player who has bought nothing.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) { this.responseCode = responseCode; }

    public int getResponseCode() { return responseCode; }
}
