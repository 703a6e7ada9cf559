/*
 * Robolectric tests for BillingManager, driven through BillingClient's static store: each test
 * records SKU details and purchases there, builds a manager, then idles the main looper so
 * connection and queries finish before it asserts. Purchases are signed with an RSA pair made once
 * when the class loads, so a manager given PUBLIC_KEY accepts them. Listener callbacks land in Rec
 * as short strings, and what the app uploads is read back from TestApplicationManager's mock
 * server.
 */
package com.zenvalin.iab;

import static android.os.Looper.getMainLooper;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.DEVELOPER_ERROR;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.OK;
import static com.android.billingclient.api.BillingClient.SkuType.INAPP;
import static com.android.billingclient.api.BillingClient.SkuType.SUBS;
import static com.zenvalin.magazine.TestApplicationManager.await;
import static com.zenvalin.magazine.TestApplicationManager.request;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.zenvalin.magazine.TestApplicationManager;
import com.zenvalin.magazine.managers.AppPageManager;
import com.zenvalin.magazine.managers.InAppPurchaseManager;
import com.zenvalin.magazine.managers.PurchaseManager;
import com.zenvalin.magazine.managers.SharedPreferenceManager;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    static final String ISSUE = "com.zenvalin.magazine.issue.premium";
    public static final String MONTHLY = "com.zenvalin.magazine.subscription.monthly";
    static final String YEARLY = "com.zenvalin.magazine.subscription.yearly";
    static final String COINS = "coins";
    /**
     * Matched as a prefix against recorded request paths, so a query string after it still
     * matches.
     */
    static final String VERIFY = "/api/app/v1/android/verify_multi/";
    /**
     * Generated once at class initialisation and shared with SecurityTest through PUBLIC_KEY and
     * sign, so every signature in a run comes from the same pair.
     */
    static final KeyPair KEYS = newKeys();
    /**
     * The X.509-encoded public key in Base64, the form passed as the key argument to
     * BillingManager and Security.verifyPurchase.
     */
    public static final String PUBLIC_KEY = Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
    /**
     * JUnit makes a new instance per test method, so the recorded calls start empty in each test.
     */
    final Rec rec = new Rec();

    static KeyPair newKeys() {
        try {
            // Uses the provider's default RSA key size; the checked exception is rethrown
            // unchecked so this can initialise a static field.
            return KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String sign(String text) throws Exception {
        // SHA1withRSA over the UTF-8 bytes of the exact JSON text; changing any character
        // afterwards, as purchaseWithBadSignatureIsNotHonoured does, breaks the signature.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(KEYS.getPrivate());
        signer.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    /**
     * Purchase JSON with purchaseState 1 and the order id derived from the token, e.g. token t2
     * gives order id o-t2, which the verification body check relies on.
     */
    public static Purchase purchase(String token, boolean acknowledged, String... skus) throws Exception {
        String json = new JSONObject().put("orderId", "o-" + token).put("purchaseToken", token).put("purchaseState", 1)
                .put("acknowledged", acknowledged).put("autoRenewing", true)
                .put("productIds", new JSONArray(List.of(skus))).toString();
        // The signature covers this exact string, so the Purchase must carry the same text it was
        // signed over.
        return new Purchase(json, sign(json));
    }

    /**
     * Registered under the SKU type so a query of that type returns them; the title is "T " plus
     * the SKU and the price is always "1 EUR", which the first test asserts.
     */
    public static void details(String type, String sku) throws Exception {
        BillingClient.recordSkuDetails(type, new SkuDetails(new JSONObject().put("productId", sku).put("type", type)
                .put("title", "T " + sku).put("price", "1 EUR").toString()));
    }

    static void idle() {
        // Runs the tasks due now on the paused main looper without moving its clock, so delayed
        // reconnect tasks stay pending.
        shadowOf(getMainLooper()).idle();
    }

    static Activity activity() {
        // Built but not started; it only serves as the Activity a billing flow is launched from.
        return Robolectric.buildActivity(Activity.class).get();
    }

    /** The BillingManager as the app creates it (no key), once connected. */
    static BillingManager app() {
        // Idling first lets the app's manager finish connecting and its startup queries before it
        // is returned.
        idle();
        return InAppPurchaseManager.getInstance().getBillingManager();
    }

    /** A BillingManager holding the test key, connected; fetches these SKUs' details as consumables. */
    BillingManager keyed(String... consumables) {
        // rec receives this manager's callbacks, which flowEndsAsAlreadyOwnedOrWithAnError
        // compares in order.
        BillingManager manager = new BillingManager(RuntimeEnvironment.getApplication(), PUBLIC_KEY, rec);
        idle();
        // Idling before and after lets the connection and then this query's answer reach the
        // manager before the test acts.
        manager.fetchConsumeSkuDetails(List.of(consumables));
        idle();
        return manager;
    }

    @Test
    public void appConnectsLoadsDetailsAndSendsRestoredPurchasesForVerification() throws Exception {
        details(INAPP, ISSUE);
        details(SUBS, MONTHLY);
        BillingClient.recordPurchase(SUBS, purchase("t1", true, MONTHLY));
        // An empty 200 for the upload; without a route the server would answer 404.
        TestApplicationManager.route(VERIFY, new MockResponse());
        BillingManager manager = app();
        assertTrue(manager.isInitialized());
        assertEquals("T " + ISSUE, manager.getSkuTitle(ISSUE));
        assertEquals("1 EUR", manager.getSkuPrice(MONTHLY));
        // await keeps idling and polling, since one idle may return before the upload reaches the
        // server.
        await(() -> request(VERIFY) != null);
        String body = request(VERIFY).getBody().readUtf8();
        assertTrue(body, body.contains("\"token\":\"t1\"") && body.contains("\"purchase_type\":\"subs\""));
        // The app ships no key: its check verifies no purchase.
        assertFalse(PurchaseManager.getInstance().getIsSubscribed());
        assertNull(SharedPreferenceManager.getInstance().getStringWithKey(AppPageManager.APP_PAGE_CACHE_USER_SUBSCRIBED));

        // With the test's key the restored subscription is owned, and the app pages know it
        InAppPurchaseManager app = InAppPurchaseManager.getInstance();
        // Swaps in a keyed manager by reflection with the InAppPurchaseManager as its listener, so
        // the restored subscription goes through the app's own handling.
        TestApplicationManager.set(app, InAppPurchaseManager.class, "billingManager", new BillingManager(RuntimeEnvironment.getApplication(), PUBLIC_KEY, app));
        idle();
        // Unset before, set now, and the only change is the key, so it is the verified restore
        // that stores this cache entry.
        assertNotNull(SharedPreferenceManager.getInstance().getStringWithKey(AppPageManager.APP_PAGE_CACHE_USER_SUBSCRIBED));
    }

    @Test
    public void detailsErrorIsLogged() {
        BillingManager manager = app();
        // Turning the service off after connecting makes the next query fail, and that error is
        // expected to reach the logs endpoint.
        BillingClient.setServiceAvailable(false);
        manager.fetchSubscriptionSkuDetails(List.of(MONTHLY));
        await(() -> request("/api/app/v1/logs/") != null);
        assertTrue(request("/api/app/v1/logs/").getBody().readUtf8().contains("BillingError -1"));
    }

    @Test
    public void reconnectWaitsDoubleUpToFifteenMinutesAndResetOnSetup() {
        BillingManager manager = app();
        long start = SystemClock.uptimeMillis();
        BillingClient.setServiceAvailable(false);
        // Waits double from 1 s up to 512 s, then stay at the 900 s cap: the first ten waits sum
        // to 1023 s, so 2900 s of looper time fits exactly two capped waits (1023 + 1800 = 2823),
        // and a third would land at 3723 s.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2900));
        List<Long> waits = new ArrayList<>();
        long last = start;
        // Only attempts after start count, so the first wait is measured from the moment the
        // service went away.
        for (long time : BillingClient.connectionTimes())
            if (time > start) {
                waits.add(time - last);
                last = time;
            }
        List<Long> expected = new ArrayList<>();
        // Yields 1000, 2000 ... 512000 ms; doubling again gives 1024000, past the cap, so the cap
        // takes over.
        for (long wait = 1000; wait < 900000; wait *= 2)
            expected.add(wait);
        Collections.addAll(expected, 900000L, 900000L);
        assertEquals(expected, waits);

        BillingClient.setServiceAvailable(true);
        // The next retry is due 823 s after the 2900 s already idled, so fifteen minutes reaches
        // it and it now connects.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertTrue(manager.isInitialized());
        long disconnected = SystemClock.uptimeMillis();
        BillingClient.setServiceAvailable(false);
        // A new disconnect retries after 1 s again, showing that a successful setup resets the
        // delay instead of continuing from 900 s.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<Long> times = BillingClient.connectionTimes();
        assertEquals(disconnected + 1000, (long) times.get(times.size() - 1));
    }

    @Test
    public void verifiedPurchaseIsAcknowledgedAndSentForVerification() throws Exception {
        details(INAPP, ISSUE);
        TestApplicationManager.route(VERIFY, new MockResponse());
        BillingManager manager = new BillingManager(RuntimeEnvironment.getApplication(), PUBLIC_KEY, InAppPurchaseManager.getInstance());
        idle();
        manager.fetchNonConsumeSkuDetails(List.of(ISSUE));
        idle();
        Purchase bought = purchase("t2", false, ISSUE);
        // The next launched flow ends with OK and this unacknowledged purchase, as if the user had
        // just bought it.
        BillingClient.setNextBillingFlowResult(OK, bought);
        manager.purchase(activity(), ISSUE);
        idle();
        assertTrue(bought.isAcknowledged() && manager.isPurchased(ISSUE));
        assertFalse(manager.getBillingFlowInProcess());
        assertEquals(List.of(ISSUE), manager.observeNewPurchases());
        await(() -> request(VERIFY) != null);
        String body = request(VERIFY).getBody().readUtf8();
        assertTrue(body, body.contains("\"order_id\":\"o-t2\"") && body.contains("\"purchase_type\":\"inapp\""));
    }

    @Test
    public void consumablePurchaseIsConsumedAndCanBeBoughtAgain() throws Exception {
        details(INAPP, COINS);
        BillingManager manager = keyed(COINS);
        // COINS was fetched as a consumable in keyed, which is what separates this case from the
        // acknowledged ISSUE purchase above.
        BillingClient.setNextBillingFlowResult(OK, purchase("t3", false, COINS));
        manager.purchase(activity(), COINS);
        idle();
        assertEquals(List.of(COINS), manager.observeConsumedPurchases());
        // Once consumed the SKU can be bought again, unlike an owned non-consumable.
        assertTrue(manager.canPurchase(COINS));
    }

    @Test
    public void mixedPurchaseStartingWithConsumableIsAcknowledgedNotConsumed() throws Exception {
        BillingManager manager = keyed(COINS);
        // The first product id is the consumable, but the purchase also holds ISSUE;
        // refreshPurchases reads it from the recorded INAPP store rather than from a billing flow.
        Purchase mixed = purchase("t4", false, COINS, ISSUE);
        BillingClient.recordPurchase(INAPP, mixed);
        manager.refreshPurchases();
        idle();
        assertTrue(mixed.isAcknowledged() && manager.isPurchased(COINS) && manager.isPurchased(ISSUE));
        assertTrue(manager.observeConsumedPurchases().isEmpty());
    }

    @Test
    public void purchaseWithBadSignatureIsNotHonoured() throws Exception {
        details(INAPP, ISSUE);
        BillingManager manager = keyed(ISSUE);
        Purchase signed = purchase("t5", false, ISSUE);
        // The same signature over changed JSON: replace swaps every t5, so both the token and the
        // order id o-t5 become t6, and verification under PUBLIC_KEY fails.
        Purchase forged = new Purchase(signed.getOriginalJson().replace("t5", "t6"), signed.getSignature());
        BillingClient.setNextBillingFlowResult(OK, forged);
        manager.purchase(activity(), ISSUE);
        idle();
        assertFalse(forged.isAcknowledged() || manager.isPurchased(ISSUE));
        assertTrue(manager.observeNewPurchases().isEmpty() && manager.observeConsumedPurchases().isEmpty());
    }

    @Test
    public void flowEndsAsAlreadyOwnedOrWithAnError() throws Exception {
        details(INAPP, ISSUE);
        details(INAPP, COINS);
        BillingClient.recordPurchase(INAPP, purchase("t7", true, ISSUE));
        BillingManager manager = keyed(ISSUE, COINS);
        // ISSUE is already recorded as owned; the in-process flag is set as soon as purchase
        // returns, before the looper runs anything.
        manager.purchase(activity(), ISSUE);
        assertTrue(manager.getBillingFlowInProcess());
        idle();
        // The COINS flow fails with DEVELOPER_ERROR, which the listener receives as code 5.
        BillingClient.setNextBillingFlowResult(DEVELOPER_ERROR, null);
        manager.purchase(activity(), COINS);
        idle();
        assertFalse(manager.getBillingFlowInProcess());
        // ready and details come from keyed: one connection and one details answer covering both
        // consumables.
        assertEquals(List.of("ready", "details", "owned", "error 5"), rec.calls);
    }

    @Test
    public void resumeRestoresOnceBothTypesAnswered() throws Exception {
        BillingClient.recordPurchase(INAPP, purchase("t8", true, ISSUE));
        BillingClient.recordPurchase(SUBS, purchase("t9", true, MONTHLY));
        // LifecycleRegistry needs its owner and the owner must return the registry, so the
        // one-slot array breaks the cycle between the lambda and the registry.
        BillingManager manager = keyed();
        LifecycleRegistry[] registry = new LifecycleRegistry[1];
        LifecycleOwner owner = () -> registry[0];
        registry[0] = new LifecycleRegistry(owner);
        registry[0].addObserver(manager);
        registry[0].handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        // After a single task the restore is not reported yet; it must wait until both the INAPP
        // and SUBS queries have answered.
        shadowOf(getMainLooper()).runOneTask();
        assertFalse(rec.calls.contains("restored"));
        idle();
        // Exactly one restored call, not one per purchase type.
        assertEquals(1, Collections.frequency(rec.calls, "restored"));
        assertTrue(manager.isPurchased(ISSUE) && manager.isPurchased(MONTHLY));
        assertEquals("t9", manager.getPurchaseDetails(MONTHLY).getPurchaseToken());
    }

    @Test
    public void subscriptionChangeLaunchesOnlyForExactlyOneOwnedMatch() throws Exception {
        details(SUBS, YEARLY);
        BillingManager manager = app();
        boolean[] launched = new boolean[3];
        // Each pass after the first records one more owned MONTHLY purchase: none, then s1, then
        // s1 and s2; only exactly one owned match launches the change, so the expected flags are
        // false, true, false.
        for (int owned = 0; owned < 3; owned++) {
            if (owned > 0)
                BillingClient.recordPurchase(SUBS, purchase("s" + owned, true, MONTHLY));
            manager.purchase(activity(), YEARLY, MONTHLY);
            // Read after one task, before idling lets a launched flow finish and clear the flag.
            shadowOf(getMainLooper()).runOneTask();
            launched[owned] = manager.getBillingFlowInProcess();
            idle();
        }
        assertArrayEquals(new boolean[]{false, true, false}, launched);
    }

    @Test
    public void consumeInAppPurchaseConsumesTheOwnedProduct() throws Exception {
        // Recorded before app() so the app's manager already knows COINS is owned when
        // consumeInAppPurchase looks it up.
        BillingClient.recordPurchase(INAPP, purchase("t10", true, COINS));
        BillingManager manager = app();
        manager.consumeInAppPurchase(COINS);
        idle();
        assertEquals(List.of(COINS), manager.observeConsumedPurchases());
    }

    /**
     * Records each listener callback as a short string in call order, so a test can compare the
     * exact sequence.
     */
    static class Rec implements BillingManagerListener {
        final List<String> calls = new ArrayList<>();

        public void onSkuDetailsResponse(List<SkuDetails> list) { calls.add("details"); }
        public void onProductPurchased(Purchase purchase) { calls.add("purchased"); }
        public void onPurchaseHistoryRestored() { calls.add("restored"); }
        public void onBillingError(int code, Throwable error) { calls.add("error " + code); }
        public void onProductAlreadyPurchased() { calls.add("owned"); }
        public void onBillingInitialized() { calls.add("ready"); }
    }
}
