/*
 * Runs the rewarded-ad flow for a host that receives state as JSON events. show() requests consent
 * through the User Messaging Platform, starts Mobile Ads once on a background thread, then loads a
 * non-personalized rewarded ad and shows it. Each earned reward gets a random id, which is saved
 * in the private "pending" string set before it is emitted and stays there until acknowledge()
 * removes it, so refresh() can send it again. The loading, showing, wanted and closed flags gate
 * every step, and close() is final.
 */
package com.norvonor.cropwhirl;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class GardenAds {
    private final Activity activity;
    private final Consumer<JSONObject> emit;
    private final SharedPreferences prefs;
    private final ConsentInformation consent;
    /**
     * The cached ad, and below it its load time in milliseconds, which show() checks for reuse.
     */
    private RewardedAd loaded;
    private long loadedAt;
    private boolean loading;
    private boolean showing;
    private boolean initialized;
    /**
     * Set by show() and cleared by cancel(), unavailable(), showLoaded() and close(); a load that
     * finishes while this is false caches the ad instead of showing it.
     */
    private boolean wanted;
    private boolean closed;
    /**
     * Holds the last unavailable() text and is reset on every show().
     */
    private String message = "";

    GardenAds(Activity activity, Consumer<JSONObject> emit) {
        this.activity = activity;
        this.emit = emit;
        prefs = activity.getSharedPreferences("cropwhirl-ad-rewards", Activity.MODE_PRIVATE);
        consent = UserMessagingPlatform.getConsentInformation(activity);
    }

    private boolean enabled() { return !BuildConfig.REWARDED_AD_UNIT_ID.isEmpty(); }
    /**
     * "available" is true only when the ad unit id is non-empty and nothing is loading or showing;
     * on JSONException the event is dropped.
     */
    private void send(String kind, String id) {
        if (closed) return;
        JSONObject event = new JSONObject();
        try {
            event.put("kind", kind);
            event.put("available", enabled() && !loading && !showing);
            event.put("loading", loading);
            event.put("showing", showing);
            event.put("test", BuildConfig.DEBUG);
            event.put("privacy", consent.getPrivacyOptionsRequirementStatus()
                    == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED);
            event.put("message", message);
            if (id != null) event.put("request_id", id);
            emit.accept(event);
        } catch (JSONException ignored) {
        }
    }
    /**
     * The set is copied before use because the one returned by getStringSet must not be changed.
     * Ids are re-sent on each call, so the host can get one id several times.
     */
    void refresh() {
        send("state", null);
        for (String id : new HashSet<>(prefs.getStringSet("pending", new HashSet<>()))) send("reward", id);
    }
    /**
     * An unknown id writes nothing; commit() writes synchronously.
     */
    void acknowledge(String id) {
        Set<String> pending = new HashSet<>(prefs.getStringSet("pending", new HashSet<>()));
        if (pending.remove(id)) prefs.edit().putStringSet("pending", pending).commit();
    }
    /**
     * A load already under way still completes and caches its ad.
     */
    void cancel() { wanted = false; }
    /**
     * Repeated calls while loading or showing are ignored. The cache limit is 55 × 60 × 1000 =
     * 3,300,000 ms: an ad 3,299,999 ms old is shown, one 3,300,000 ms old is dropped and reloaded.
     */
    void show() {
        if (closed || !enabled() || loading || showing) return;
        wanted = true;
        message = "";
        // A loaded ad is reused for up to 55 minutes.
        if (loaded != null && System.currentTimeMillis() - loadedAt < 55 * 60 * 1000L) {
            showLoaded();
            return;
        }
        loaded = null;
        loading = true;
        send("state", null);
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        // Both the success and the error path end in the same check, and debug builds load even
        // without consent.
        consent.requestConsentInfoUpdate(activity, params,
                () -> {
                    if (closed) return;
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formError -> {
                        if (closed) return;
                        if (consent.canRequestAds() || BuildConfig.DEBUG) initializeAndLoad();
                        else unavailable("Werbung ist momentan nicht verfügbar.");
                    });
                },
                formError -> {
                    if (closed) return;
                    if (consent.canRequestAds() || BuildConfig.DEBUG) initializeAndLoad();
                    else unavailable("Werbung ist momentan nicht verfügbar.");
                });
    }
    private void initializeAndLoad() {
        // cancel() during the consent step lands here, ending the load and reporting state.
        if (!wanted) {
            loading = false;
            refresh();
            return;
        }
        if (initialized) { load(); return; }
        // Set before initialization finishes, so initialize runs at most once per instance.
        initialized = true;
        // Initialization runs off the main thread, and its completion goes back to the UI thread
        // before loading.
        new Thread(() -> MobileAds.initialize(activity, status ->
                activity.runOnUiThread(() -> { if (!closed) load(); }))).start();
    }
    private void load() {
        if (closed) return;
        // Request non-personalized ads.
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        AdRequest request = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        RewardedAd.load(activity, BuildConfig.REWARDED_AD_UNIT_ID, request, new RewardedAdLoadCallback() {
            // The ad is cached with its time even when not wanted, for a later show() to reuse.
            @Override public void onAdLoaded(RewardedAd ad) {
                if (closed) return;
                loading = false;
                loaded = ad;
                loadedAt = System.currentTimeMillis();
                if (wanted) showLoaded();
                else refresh();
            }
            @Override public void onAdFailedToLoad(LoadAdError error) {
                unavailable("Werbung ist momentan nicht verfügbar.");
            }
        });
    }
    private void unavailable(String text) {
        loading = false;
        wanted = false;
        loaded = null;
        message = text;
        send("unavailable", null);
    }
    private void showLoaded() {
        // Clearing loaded below hands the ad to this call, so one ad is never shown twice.
        if (!wanted || loaded == null || closed || activity.isFinishing()) return;
        RewardedAd ad = loaded;
        loaded = null;
        showing = true;
        wanted = false;
        send("showing", null);
        // A one-element array lets the lambda change the flag, so a reward is counted at most once
        // per ad.
        boolean[] granted = {false};
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdDismissedFullScreenContent() {
                showing = false;
                send("dismissed", null);
                refresh();
            }
            @Override public void onAdFailedToShowFullScreenContent(AdError error) {
                showing = false;
                unavailable("Werbung ist momentan nicht verfügbar.");
            }
        });
        ad.show(activity, reward -> {
            if (granted[0] || closed) return;
            granted[0] = true;
            String id = UUID.randomUUID().toString();
            Set<String> pending = new HashSet<>(prefs.getStringSet("pending", new HashSet<>()));
            pending.add(id);
            // The reward is emitted only after commit() succeeds, so the host never sees an id
            // that was not stored.
            if (prefs.edit().putStringSet("pending", pending).commit()) send("reward", id);
        });
    }
    /**
     * Runs only when privacy options are required; afterwards the cached ad is dropped so the next
     * show() loads again.
     */
    void privacy() {
        if (closed || consent.getPrivacyOptionsRequirementStatus()
                != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) return;
        UserMessagingPlatform.showPrivacyOptionsForm(activity, error -> {
            loaded = null;
            refresh();
        });
    }
    /**
     * Nothing resets closed, so after this every callback and send() returns early.
     */
    void close() {
        closed = true;
        wanted = false;
        loaded = null;
    }
}
