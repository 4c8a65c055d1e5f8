// Stand-in for Google Play Billing: talks to no Google service and answers as Play does for a
// player who has bought nothing.
package com.android.billingclient.api;

import java.util.List;

/** Play's record of a purchase; this stand-in never hands one out. */
public abstract class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public abstract List<String> getProducts();
    public abstract int getPurchaseState();
    public abstract String getPurchaseToken();
}
