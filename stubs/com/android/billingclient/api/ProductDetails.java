// Stand-in for Google Play Billing: talks to no Google service and answers as Play does for a
// player who has bought nothing.
package com.android.billingclient.api;

import java.util.List;

/** A product as listed in Play; this stand-in never hands one out. */
public abstract class ProductDetails {
    public abstract static class OneTimePurchaseOfferDetails {
        public abstract String getFormattedPrice();
        public abstract String getOfferToken();
    }

    public abstract String getProductId();
    public abstract List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList();
}
