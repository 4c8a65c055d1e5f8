// Stand-in for Google Mobile Ads: talks to no Google service.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    public interface InitializationStatus {}
    public interface OnInitializationCompleteListener {
        void onInitializationComplete(InitializationStatus status);
    }

    private MobileAds() {}

    /** Completes at once, on the calling thread. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus() {});
    }
}
