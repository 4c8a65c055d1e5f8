/*
 * Sells three one-time in-app packs through Google Play Billing and mirrors a server-side wallet
 * of lives, bombs and rockets. refresh connects the BillingClient, loads product details and owned
 * purchases, then syncs the wallet; buy launches the Play flow, and purchases from
 * onPurchasesUpdated or queryPurchasesAsync go through process, which posts the purchase token to
 * a remote service for verification. All network calls run on one single-thread worker, so session
 * creation, verification and claims execute in the order they were submitted. A claim stores its
 * request id in SharedPreferences before posting and stores the server result afterward, and that
 * result is re-sent as a "claimed" event until acknowledgeClaim removes it. Each outcome reaches
 * the UI as a JSONObject through EventSink, carrying current balances and availability.
 */
package com.norvonor.cropwhirl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class GardenBilling implements PurchasesUpdatedListener {
    /**
     * Receives every status, error and result event; callers must accept calls from the billing
     * callback thread and from the worker thread.
     */
    interface EventSink { void send(JSONObject event); }
    static final String PRODUCT = "extra_lives_5";
    /**
     * Maps Play product id to wallet item name; LinkedHashMap keeps a fixed iteration order, so
     * the products array in events and the claim loops always run life, bomb, rocket.
     */
    private static final Map<String, String> PRODUCTS = new LinkedHashMap<>();
    static {
        PRODUCTS.put("extra_lives_5", "life");
        PRODUCTS.put("extra_bombs_5", "bomb");
        PRODUCTS.put("extra_rockets_5", "rocket");
    }

    private final Activity activity;
    private final EventSink sink;
    private final SharedPreferences prefs;
    private final BillingClient client;
    /**
     * The single thread serializes network work: ensureSession in one task finishes before the
     * next task reads player_id.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Map<String, ProductDetails> details = new ConcurrentHashMap<>();
    private final Map<String, ProductDetails.OneTimePurchaseOfferDetails> offers = new ConcurrentHashMap<>();
    /**
     * Local copy of the wallet per item name, seeded with 0 for each item and overwritten only by
     * server responses in updateWallet.
     */
    private final Map<String, Integer> stock = new ConcurrentHashMap<>();
    /**
     * Items with a claim task queued or running; claim adds before submitting and the task removes
     * in finally, so a second tap cannot queue a duplicate claim for the same item.
     */
    private final Set<String> claiming = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;
    /**
     * Guards startConnection so repeated refresh calls while a connection is being set up do not
     * start a second one.
     */
    private volatile boolean connecting;
    /**
     * Set just before launchBillingFlow and cleared by a failed launch or by onPurchasesUpdated;
     * while true, available() reports every product unavailable.
     */
    private volatile boolean purchaseBusy;

    GardenBilling(Activity activity, EventSink sink) {
        this.activity = activity;
        this.sink = sink;
        prefs = activity.getSharedPreferences("garden-billing", Context.MODE_PRIVATE);
        for (String item : PRODUCTS.values()) stock.put(item, 0);
        // Migrates the older single-item keys to the life-specific keys, but only when no life
        // claim is stored yet, so an existing per-item claim is never overwritten.
        String legacyClaim = prefs.getString("pending_claim", "");
        if (!legacyClaim.isEmpty() && prefs.getString("pending_claim_life", "").isEmpty()) {
            prefs.edit()
                    .putString("pending_claim_life", legacyClaim)
                    .putString("pending_claim_result_life", prefs.getString("pending_claim_result", ""))
                    .remove("pending_claim")
                    .remove("pending_claim_result")
                    .commit();
        }
        // Pending one-time purchases are enabled, so process can see PENDING purchases and reports
        // them instead of crediting them.
        client = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();
    }

    // The service address is empty in this build, so purchases stay disabled.
    private boolean configured() {
        return !BuildConfig.DEBUG &&
                "".startsWith("https://") &&
                !"".contains("@");
    }

    /**
     * A product is buyable only when purchases are configured, Play is connected, its details and
     * first offer were loaded, a server session exists and no flow is in progress.
     */
    private boolean available(String id) {
        return configured() && client.isReady() && details.containsKey(id) &&
                offers.containsKey(id) && !prefs.getString("player_id", "").isEmpty() && !purchaseBusy;
    }

    /**
     * Builds the common event shape: top-level balance, availability and price describe the lives
     * pack, while the products array repeats these for each pack.
     */
    private JSONObject event(String kind, String message) {
        JSONObject event = new JSONObject();
        try {
            event.put("kind", kind).put("message", message)
                    .put("balance", stock.get("life"))
                    .put("available", available(PRODUCT));
            if (offers.containsKey(PRODUCT)) event.put("price", offers.get(PRODUCT).getFormattedPrice());
            JSONArray products = new JSONArray();
            for (Map.Entry<String, String> product : PRODUCTS.entrySet()) {
                JSONObject value = new JSONObject()
                        .put("id", product.getKey())
                        .put("item", product.getValue())
                        .put("available", available(product.getKey()))
                        .put("balance", stock.get(product.getValue()));
                if (offers.containsKey(product.getKey())) {
                    value.put("price", offers.get(product.getKey()).getFormattedPrice());
                }
                products.put(value);
            }
            event.put("products", products);
        } catch (Exception ignored) {}
        return event;
    }

    /**
     * Entry point for the UI; when already connected it reloads products and wallet immediately,
     * otherwise it connects first and does the same in the setup callback.
     */
    void refresh() {
        if (closed) return;
        if (!configured()) {
            sink.send(event("status", "Käufe sind in dieser Testversion noch nicht freigeschaltet."));
            return;
        }
        if (client.isReady()) {
            query();
            syncWallet();
            return;
        }
        // A setup already in flight will query and sync when it finishes, so this call can return.
        if (connecting) return;
        connecting = true;
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                connecting = false;
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    query();
                    syncWallet();
                } else {
                    sink.send(event("status", "Google Play ist gerade nicht erreichbar."));
                }
            }
            @Override public void onBillingServiceDisconnected() {
                connecting = false;
                sink.send(event("status", "Google Play ist gerade nicht erreichbar."));
            }
        });
    }

    /**
     * Runs two independent async queries: product details feed buy and prices, and owned purchases
     * are re-processed so purchases finished while the app was closed still get verified.
     */
    private void query() {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String product : PRODUCTS.keySet()) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(product).setProductType(BillingClient.ProductType.INAPP).build());
        }
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (result, productResult) -> {
                    // Cleared before checking the result, so a failed query leaves every product
                    // unavailable rather than showing stale prices.
                    details.clear();
                    offers.clear();
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (ProductDetails product : productResult.getProductDetailsList()) {
                            if (!PRODUCTS.containsKey(product.getProductId())) continue;
                            List<ProductDetails.OneTimePurchaseOfferDetails> choices =
                                    product.getOneTimePurchaseOfferDetailsList();
                            // Products with no one-time offer are skipped, and only the first
                            // offer of the rest is used for price and offer token.
                            if (choices == null || choices.isEmpty()) continue;
                            details.put(product.getProductId(), product);
                            offers.put(product.getProductId(), choices.get(0));
                        }
                    }
                    sink.send(event("status", details.isEmpty()
                            ? "Diese Pakete sind noch nicht im Store verfügbar."
                            : "Kauf über Google Play. Kein Abonnement."));
                });
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (Purchase purchase : purchases) process(purchase);
                    }
                });
    }

    /**
     * balance is required and sets life; when inventory is present it then replaces every item,
     * life included, clamping negatives to 0 and treating missing keys as 0. Example:
     * {"balance":3,"inventory":{"bomb":2}} leaves life 0, bomb 2, rocket 0.
     */
    private void updateWallet(JSONObject body) throws Exception {
        stock.put("life", body.getInt("balance"));
        JSONObject inventory = body.optJSONObject("inventory");
        if (inventory != null) {
            for (String item : PRODUCTS.values()) {
                stock.put(item, Math.max(0, inventory.optInt(item, 0)));
            }
        }
    }

    /**
     * After loading the wallet, re-posts any claim whose request id was saved but whose result was
     * not, reusing the same request id, then redelivers all saved results.
     */
    private void syncWallet() {
        worker.execute(() -> {
            try {
                ensureSession();
                updateWallet(post("/v1/wallet", new JSONObject(), true));
                for (String item : PRODUCTS.values()) {
                    String pendingId = prefs.getString("pending_claim_" + item, "");
                    if (!pendingId.isEmpty() && prefs.getString("pending_claim_result_" + item, "").isEmpty()) {
                        JSONObject result = post("/v1/claim",
                                new JSONObject().put("request_id", pendingId).put("item", item), true);
                        updateWallet(result);
                        // The result must be on disk before the claim counts as done; a failed
                        // commit leaves it unsaved so the next sync posts it again.
                        if (!prefs.edit().putString("pending_claim_result_" + item, result.toString()).commit()) {
                            throw new java.io.IOException("Claim not persisted");
                        }
                    }
                }
                sink.send(event("status", "Kauf über Google Play. Kein Abonnement."));
                deliverPendingClaims();
            } catch (Exception e) {
                sink.send(event("status", "Für Zusatzpakete brauchst du eine Internetverbindung."));
            }
        });
    }

    void buy() { buy(PRODUCT); }

    /**
     * Checks availability again at purchase time because details, offers and the busy flag may
     * have changed since the last event.
     */
    void buy(String productId) {
        if (!PRODUCTS.containsKey(productId) || !available(productId)) {
            sink.send(event("error", "Das Paket ist gerade nicht verfügbar."));
            return;
        }
        ProductDetails product = details.get(productId);
        ProductDetails.OneTimePurchaseOfferDetails offer = offers.get(productId);
        if (product == null || offer == null) return;
        BillingFlowParams.ProductDetailsParams requestedProduct = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(product).setOfferToken(offer.getOfferToken()).build();
        BillingFlowParams flow = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(requestedProduct))
                .setObfuscatedAccountId(hash(prefs.getString("player_id", ""))).build();
        purchaseBusy = true;
        BillingResult result = client.launchBillingFlow(activity, flow);
        // Only a failed launch clears the busy flag here; on success it stays set until
        // onPurchasesUpdated arrives.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            purchaseBusy = false;
            sink.send(event("error", "Der Kauf konnte nicht gestartet werden."));
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Cleared for every outcome, including cancel and error, so the products become buyable
        // again.
        purchaseBusy = false;
        // A null purchase list with OK is treated like a generic error, not a cancel.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) process(purchase);
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            sink.send(event("cancelled", "Kauf abgebrochen. Es wurde nichts gutgeschrieben."));
        } else {
            sink.send(event("error", "Der Kauf wurde nicht abgeschlossen. Bitte prüfe Google Play."));
        }
    }

    /**
     * Accepts only single-product purchases of a known pack; PENDING ones only notify, and states
     * other than PURCHASED are ignored.
     */
    private void process(Purchase purchase) {
        if (!configured() || purchase.getProducts().size() != 1) return;
        String productId = purchase.getProducts().get(0);
        if (!PRODUCTS.containsKey(productId)) return;
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            sink.send(event("pending", "Dein Kauf wartet noch auf die Zahlungsbestätigung."));
            return;
        }
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return;
        worker.execute(() -> {
            try {
                ensureSession();
                JSONObject request = new JSONObject()
                        .put("product_id", productId)
                        .put("purchase_token", purchase.getPurchaseToken());
                // The server verifies the token and returns the new wallet; the purchase event is
                // sent only after that succeeds.
                updateWallet(post("/v1/verify", request, true));
                JSONObject event = event("purchase", "Dein Zusatzpaket ist bereit.");
                event.put("item", PRODUCTS.get(productId));
                sink.send(event);
                String item = PRODUCTS.get(productId);
                // Bomb and rocket packs are claimed right after verification whenever the wallet
                // shows stock, while lives wait for an explicit claim call.
                if (!item.equals("life") && stock.get(item) > 0) claim(item);
            } catch (Exception e) {
                sink.send(event("error", "Dein Kauf wird noch geprüft. Öffne die App mit Internetverbindung erneut."));
            }
        });
    }

    void claim() { claim("life"); }

    /**
     * Every claim for an item reuses its stored request id until acknowledgeClaim clears it; a new
     * UUID is made only when none is stored, and it is committed before the request is sent.
     */
    void claim(String item) {
        if (!configured() || !PRODUCTS.containsValue(item) || !claiming.add(item)) return;
        worker.execute(() -> {
            try {
                ensureSession();
                String pendingId = prefs.getString("pending_claim_" + item, "");
                if (pendingId.isEmpty()) {
                    pendingId = UUID.randomUUID().toString();
                    if (!prefs.edit().putString("pending_claim_" + item, pendingId).commit())
                        throw new java.io.IOException("Claim not persisted");
                }
                JSONObject result = post("/v1/claim",
                        new JSONObject().put("request_id", pendingId).put("item", item), true);
                updateWallet(result);
                if (!prefs.edit().putString("pending_claim_result_" + item, result.toString()).commit())
                    throw new java.io.IOException("Claim not persisted");
                // Redelivers the saved results of every item, not just this one, so earlier
                // unacknowledged claims are sent again too.
                deliverPendingClaims();
            } catch (Exception e) {
                sink.send(event("error", "Das Zusatzpaket konnte noch nicht geladen werden. Versuche es erneut."));
            } finally {
                claiming.remove(item);
            }
        });
    }

    /**
     * Each saved result is sent on every call until acknowledged; the item falls back to the
     * storage key and the amount to 1 when the server result lacks them, and a result without
     * request_id throws.
     */
    private void deliverPendingClaims() throws Exception {
        for (String fallbackItem : PRODUCTS.values()) {
            String saved = prefs.getString("pending_claim_result_" + fallbackItem, "");
            if (saved.isEmpty()) continue;
            JSONObject result = new JSONObject(saved);
            JSONObject event = event("claimed", "Dein Zusatzpaket ist bereit.");
            event.put("request_id", result.getString("request_id"))
                    .put("item", result.optString("item", fallbackItem))
                    .put("amount", result.optInt("amount", 1));
            sink.send(event);
        }
    }

    /**
     * The id must match the stored request id; that item's id and result are removed together, and
     * null or unknown ids change nothing.
     */
    void acknowledgeClaim(String id) {
        if (id == null) return;
        for (String item : PRODUCTS.values()) {
            if (id.equals(prefs.getString("pending_claim_" + item, ""))) {
                prefs.edit()
                        .remove("pending_claim_" + item)
                        .remove("pending_claim_result_" + item)
                        .commit();
            }
        }
    }

    /**
     * Creates a server session once and keeps player_id and session_secret in preferences; the
     * request is unauthenticated because no secret exists yet.
     */
    private void ensureSession() throws Exception {
        if (!prefs.getString("player_id", "").isEmpty()) return;
        JSONObject response = post("/v1/session", new JSONObject(), false);
        if (!prefs.edit()
                .putString("player_id", response.getString("player_id"))
                .putString("session_secret", response.getString("session_secret"))
                .commit()) throw new java.io.IOException("Session not persisted");
    }

    private JSONObject post(String path, JSONObject request, boolean authenticated) throws Exception {
        String base = BuildConfig.BILLING_BASE_URL.replaceAll("/+$", "");
        // Authenticated calls add player_id to the caller's JSON object, mutating it, and send the
        // secret as a Bearer token.
        if (authenticated) request.put("player_id", prefs.getString("player_id", ""));
        HttpsURLConnection connection = (HttpsURLConnection) new URL(base + path).openConnection();
        // Redirects are not followed, so a 3xx reply counts as a failure below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (authenticated) {
            connection.setRequestProperty("Authorization",
                    "Bearer " + prefs.getString("session_secret", ""));
        }
        byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(body.length);
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Any status other than 200 throws, and the body is not read.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new java.io.IOException("Billing service unavailable");
            }
            try (InputStream in = connection.getInputStream();
                 java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream()) {
                byte[] chunk = new byte[2048];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                    // The check runs after each 2048-byte chunk, so reading stops once the body
                    // passes 64 KiB.
                    if (buffer.size() > 65536) throw new java.io.IOException("Response too large");
                }
                return new JSONObject(buffer.toString(StandardCharsets.UTF_8.name()));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns 64 lowercase hex characters; the & 0xff turns a negative byte such as -1 into "ff"
     * rather than a sign-extended value.
     */
    private static String hash(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder();
            for (byte item : bytes) output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return output.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only refresh checks closed; shutdown lets tasks already queued on the worker finish, and
     * their events are still sent.
     */
    void close() {
        closed = true;
        client.endConnection();
        worker.shutdown();
    }
}
