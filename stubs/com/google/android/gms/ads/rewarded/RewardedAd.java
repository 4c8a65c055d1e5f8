// Stand-in for Google Mobile Ads: talks to no Google service.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public final class RewardedAd {
    public interface RewardItem {}
    public interface OnUserEarnedRewardListener { void onUserEarnedReward(RewardItem reward); }

    /** While set, every load fails as if no ad were there; only tests set it. */
    public static boolean noFill;
    private FullScreenContentCallback callback;

    /**
     * Answers before returning, unlike the real asynchronous load.
     */
    public static void load(Context context, String unitId, AdRequest request, RewardedAdLoadCallback callback) {
        if (noFill) callback.onAdFailedToLoad(new LoadAdError());
        else callback.onAdLoaded(new RewardedAd());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

    /** The ad is watched to its end: one reward, then the dismissal. */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        listener.onUserEarnedReward(new RewardItem() {});
        if (callback != null) callback.onAdDismissedFullScreenContent();
    }
}
