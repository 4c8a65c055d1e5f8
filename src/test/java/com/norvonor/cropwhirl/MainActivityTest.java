/*
 * Drives MainActivity under Robolectric against the ad, consent and billing stubs and checks what
 * the screen shows and what lands in two SharedPreferences files. The "cropwhirl-ad-rewards" file
 * is watched through a listener that records the size of the pending reward set after each write,
 * so a test can prove a reward was stored and then acknowledged, in that order. Background work is
 * let through with Launch.settle or by idling the main looper by hand. The static noFill switch is
 * reset after every test.
 */
package com.norvonor.cropwhirl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.rewarded.RewardedAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Compared verbatim with the text the activity shows, so these must change along with the
     * app's German strings.
     */
    private static final String CLOSED_SHOP = "Käufe sind in dieser Testversion noch nicht freigeschaltet.";
    private static final String NO_PACK = "Das Paket ist gerade nicht verfügbar.";
    private static final String NO_AD = "Werbung ist momentan nicht verfügbar.";
    private static final int[] BUY = {R.id.buy_life, R.id.buy_bomb, R.id.buy_rocket};

    /** Sizes of the stored reward set, one per write, kept while the listener is referenced. */
    private final List<Integer> rewardWrites = new ArrayList<>();
    /**
     * Any write to the rewards file triggers it, and it always reads the "pending" set, giving 0
     * when the set is absent.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener recorder =
            (stored, key) -> rewardWrites.add(stored.getStringSet("pending", Collections.emptySet()).size());

    /**
     * noFill is static and outlives a test in the same JVM, so it is cleared here.
     */
    @After public void fillAgain() { RewardedAd.noFill = false; }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
    private ActivityController<MainActivity> launch() {
        // Registered before setup so that writes made while the activity starts, such as a
        // replayed reward, are recorded too.
        prefs("cropwhirl-ad-rewards").registerOnSharedPreferenceChangeListener(recorder);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }
    private Activity start() { return launch().get(); }
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
    private static void tap(Activity activity, int id) { activity.findViewById(id).performClick(); }
    private static String reward(Activity activity) { return activity.getString(R.string.reward); }

    @Test public void startShowsClosedShopAndReadyAd() {
        Activity activity = start();
        assertEquals(CLOSED_SHOP, text(activity, R.id.message));
        for (int id : BUY) assertFalse(activity.findViewById(id).isEnabled());
        // Balances are joined with three spaces, as onBillingEvent builds the wallet line.
        assertEquals("Leben: 0   Bomben: 0   Raketen: 0", text(activity, R.id.wallet));
        assertTrue(activity.findViewById(R.id.watch_ad).isEnabled());
        // The consent stub reports no requirement until a consent update is requested, so the
        // privacy button starts hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.privacy).getVisibility());
    }

    @Test public void watchedAdRewardsOnceAndAcknowledges() throws Exception {
        Activity activity = start();
        tap(activity, R.id.watch_ad);
        tap(activity, R.id.watch_ad);
        // Nothing is written yet because the ad work has not posted back to the main looper.
        assertTrue(rewardWrites.isEmpty());
        Launch.settle(activity);
        assertEquals(reward(activity), text(activity, R.id.message));
        // Stored, then acknowledged; a second reward would write twice more.
        assertEquals(List.of(1, 0), rewardWrites);
    }

    @Test public void cancelWhileLoadingKeepsTheAdForTheNextTap() throws Exception {
        Activity activity = start();
        tap(activity, R.id.watch_ad);
        // Cancelling while loading must leave the message as it was and store no reward.
        tap(activity, R.id.cancel_ad);
        Launch.settle(activity);
        assertEquals(CLOSED_SHOP, text(activity, R.id.message));
        assertTrue(rewardWrites.isEmpty());
        // A fresh load would fail now, so the reward comes from the ad loaded meanwhile.
        RewardedAd.noFill = true;
        // No settle is needed: the ad loaded after the cancel is shown at once, and the stub
        // rewards and dismisses within show().
        tap(activity, R.id.watch_ad);
        assertEquals(reward(activity), text(activity, R.id.message));
        assertEquals(List.of(1, 0), rewardWrites);
    }

    @Test public void rewardLeftPendingIsReplayedAtStart() {
        // commit writes synchronously, so the pending entry is on file before the activity starts.
        prefs("cropwhirl-ad-rewards").edit().putStringSet("pending", Collections.singleton("earlier")).commit();
        start();
        // A single write taking the set from one entry to zero shows the old reward was replayed
        // and acknowledged at start.
        assertEquals(List.of(0), rewardWrites);
    }

    @Test public void privacyOptionsOnlyAfterAnAdRequestAndDropTheLoadedAd() throws Exception {
        Activity activity = start();
        View watch = activity.findViewById(R.id.watch_ad);
        // Any ad event would enable watch_ad again.
        watch.setEnabled(false);
        // Before any ad request the privacy tap fires no ad event, so watch_ad stays disabled.
        tap(activity, R.id.privacy);
        assertFalse(watch.isEnabled());
        tap(activity, R.id.watch_ad);
        tap(activity, R.id.cancel_ad);
        Launch.settle(activity);
        // The ad request ran the consent update, after which the stub reports privacy options as
        // required.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.privacy).getVisibility());
        watch.setEnabled(false);
        tap(activity, R.id.privacy);
        // Now the tap produces an ad event, which turns watch_ad back on.
        assertTrue(watch.isEnabled());
        RewardedAd.noFill = true;
        tap(activity, R.id.watch_ad);
        // With loads failing, NO_AD proves the privacy form dropped the ad loaded earlier.
        assertEquals(NO_AD, text(activity, R.id.message));
        assertTrue(rewardWrites.isEmpty());
    }

    @Test public void noFillReportsUnavailable() throws Exception {
        RewardedAd.noFill = true;
        Activity activity = start();
        tap(activity, R.id.watch_ad);
        Launch.settle(activity);
        assertEquals(NO_AD, text(activity, R.id.message));
        // A failed load turns the button back on so the player can try again.
        assertTrue(activity.findViewById(R.id.watch_ad).isEnabled());
    }

    @Test public void closedActivityGetsNoReward() throws Exception {
        ActivityController<MainActivity> controller = launch();
        Activity activity = controller.get();
        tap(activity, R.id.watch_ad);
        // Waits until the background initialization has posted back, then closes before it runs.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        controller.pause().stop().destroy();
        // Runs the posted work only after destroy; the checks below show none of it reached the
        // screen or the store.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rewardWrites.isEmpty());
        assertEquals(CLOSED_SHOP, text(activity, R.id.message));
        assertFalse(activity.findViewById(R.id.watch_ad).isEnabled());
    }

    @Test public void shopIsClosedInThisBuild() throws Exception {
        Activity activity = start();
        for (int id : BUY) {
            ((TextView) activity.findViewById(R.id.message)).setText("");
            tap(activity, id);
            assertEquals(NO_PACK, text(activity, R.id.message));
        }
        tap(activity, R.id.claim_life);
        // Polls by hand because Launch.settle waits on watch_ad, which billing never touches.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(NO_PACK, text(activity, R.id.message));
        assertFalse(prefs("garden-billing").contains("pending_claim_life"));
    }

    @Test public void legacyClaimMovesToLifeSlotUnlessTaken() {
        SharedPreferences billing = prefs("garden-billing");
        // Old unsuffixed claim keys must move to the "_life" keys on start.
        billing.edit().putString("pending_claim", "old").putString("pending_claim_result", "{}").commit();
        start();
        assertEquals("old", billing.getString("pending_claim_life", ""));
        assertEquals("{}", billing.getString("pending_claim_result_life", ""));
        assertFalse(billing.contains("pending_claim") || billing.contains("pending_claim_result"));

        billing.edit().putString("pending_claim", "older").putString("pending_claim_result", "{\"x\":1}").commit();
        start();
        // With the life slot already taken, the later legacy claim must not overwrite it.
        assertEquals("old", billing.getString("pending_claim_life", ""));
        assertEquals("{}", billing.getString("pending_claim_result_life", ""));
    }

    @Test public void acknowledgeClaimRemovesOnlyTheMatchingItem() {
        // A plain Activity lets GardenBilling be tested without MainActivity; its events are
        // ignored.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GardenBilling billing = new GardenBilling(activity, event -> {});
        SharedPreferences stored = prefs("garden-billing");
        stored.edit().putString("pending_claim_life", "a").putString("pending_claim_result_life", "{}")
                .putString("pending_claim_bomb", "b").putString("pending_claim_result_bomb", "{}").commit();
        billing.acknowledgeClaim("a");
        // A null request id must match no claim and must not throw.
        billing.acknowledgeClaim(null);
        assertFalse(stored.contains("pending_claim_life") || stored.contains("pending_claim_result_life"));
        assertEquals("b", stored.getString("pending_claim_bomb", ""));
        assertEquals("{}", stored.getString("pending_claim_result_bomb", ""));
    }
}
