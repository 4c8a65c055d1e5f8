/*
 * Wires the ad helper and the billing helper to the screen's buttons and draws the JSON events
 * each one reports: a message, button states, prices and a wallet line. Billing events are moved
 * onto the UI thread before use, but ad events run on whatever thread GardenAds calls from. Both
 * helpers are refreshed on every resume and closed on destroy, and a reward or claim is
 * acknowledged only after the screen shows it.
 */
package com.norvonor.cropwhirl;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** The start: joins GardenAds and GardenBilling to the screen. */
public final class MainActivity extends Activity {
    private GardenAds ads;
    private GardenBilling billing;
    private TextView message;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        message = findViewById(R.id.message);
        ads = new GardenAds(this, this::onAdEvent);
        // Billing events may come from its worker thread.
        billing = new GardenBilling(this, event -> runOnUiThread(() -> onBillingEvent(event)));
        findViewById(R.id.watch_ad).setOnClickListener(v -> ads.show());
        findViewById(R.id.cancel_ad).setOnClickListener(v -> ads.cancel());
        findViewById(R.id.privacy).setOnClickListener(v -> ads.privacy());
        findViewById(R.id.buy_life).setOnClickListener(v -> billing.buy());
        findViewById(R.id.buy_bomb).setOnClickListener(v -> billing.buy("extra_bombs_5"));
        findViewById(R.id.buy_rocket).setOnClickListener(v -> billing.buy("extra_rockets_5"));
        findViewById(R.id.claim_life).setOnClickListener(v -> billing.claim());
    }

    @Override protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not only after onCreate, so both helpers query
        // their state again each time.
        ads.refresh();
        billing.refresh();
    }

    @Override protected void onDestroy() {
        ads.close();
        billing.close();
        super.onDestroy();
    }

    private void onAdEvent(JSONObject event) {
        // An event without a message keeps the text already shown.
        if (!event.optString("message").isEmpty()) message.setText(event.optString("message"));
        findViewById(R.id.watch_ad).setEnabled(event.optBoolean("available"));
        findViewById(R.id.privacy).setVisibility(event.optBoolean("privacy") ? View.VISIBLE : View.GONE);
        if (event.optString("kind").equals("reward")) {
            message.setText(R.string.reward);
            // Called after the reward text is set, with the event's request_id, so the stored
            // reward is dropped only once it is visible.
            ads.acknowledge(event.optString("request_id"));
        }
    }

    private void onBillingEvent(JSONObject event) {
        message.setText(event.optString("message"));
        StringBuilder wallet = new StringBuilder();
        JSONArray products = event.optJSONArray("products");
        // A missing products array skips the loop and leaves the wallet blank.
        for (int i = 0; products != null && i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            String item = product.optString("item");
            if (wallet.length() > 0) wallet.append("   ");
            // Each listed item needs an item_ string, a buy_ string and a buy_ view id under its
            // name; item "life" with balance 0 appends "Leben: 0".
            wallet.append(getString(resource("item_" + item, "string"))).append(": ").append(product.optInt("balance"));
            TextView buy = findViewById(resource("buy_" + item, "id"));
            String price = product.optString("price");
            // An empty price leaves the bare label, and a price "1,99 €" adds " (1,99 €)".
            buy.setText(getString(resource("buy_" + item, "string")) + (price.isEmpty() ? "" : " (" + price + ")"));
            buy.setEnabled(product.optBoolean("available"));
        }
        ((TextView) findViewById(R.id.wallet)).setText(wallet);
        // Acknowledged only after the wallet is drawn, so the claimed balance is on screen before
        // the stored claim is removed.
        if (event.optString("kind").equals("claimed")) billing.acknowledgeClaim(event.optString("request_id"));
    }

    /** The id, label and wallet name of each item are named after it, as "buy_life". */
    private int resource(String name, String type) {
        // getIdentifier gives 0 when no resource of that name and type exists.
        return getResources().getIdentifier(name, type, getPackageName());
    }
}
