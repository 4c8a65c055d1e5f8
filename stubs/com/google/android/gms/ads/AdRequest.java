// Stand-in for Google Mobile Ads: talks to no Google service.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class AdRequest {
    final Map<Class<?>, Bundle> extras = new HashMap<>();

    public static final class Builder {
        private final AdRequest request = new AdRequest();

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
            request.extras.put(adapter, extras);
            return this;
        }
        public AdRequest build() { return request; }
    }
}
