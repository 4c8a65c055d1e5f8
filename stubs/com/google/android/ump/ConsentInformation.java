// Stand-in for Google User Messaging Platform (consent): talks to no Google service.
package com.google.android.ump;

import android.app.Activity;

/** Answers as for a player in the EU: ads may be requested, privacy options are required. */
public final class ConsentInformation {
    public enum PrivacyOptionsRequirementStatus { UNKNOWN, REQUIRED }
    public interface OnConsentInfoUpdateSuccessListener { void onConsentInfoUpdateSuccess(); }
    public interface OnConsentInfoUpdateFailureListener { void onConsentInfoUpdateFailure(FormError error); }

    private boolean updated;

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        // Succeeds before returning, while the real update is asynchronous.
        updated = true;
        success.onConsentInfoUpdateSuccess();
    }
    public boolean canRequestAds() { return true; }
    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return updated ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.UNKNOWN;
    }
}
