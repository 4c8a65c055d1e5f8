// Stand-in for Google Mobile Ads: talks to no Google service.
package com.google.android.gms.ads;

public class AdError {
}
