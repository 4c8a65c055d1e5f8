// Stand-in for Google Mobile Ads: talks to no Google service.
package com.google.ads.mediation.admob;

/** Only a key for network extras. */
public final class AdMobAdapter {
}
