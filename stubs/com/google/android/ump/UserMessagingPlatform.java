// Stand-in for Google User Messaging Platform (consent): talks to no Google service.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {
    public interface OnConsentFormDismissedListener { void onConsentFormDismissed(FormError error); }

    private UserMessagingPlatform() {}

    /**
     * New on each call, unlike the real singleton.
     */
    public static ConsentInformation getConsentInformation(Context context) { return new ConsentInformation(); }

    /** The form is closed at once, with no error. */
    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
    public static void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
