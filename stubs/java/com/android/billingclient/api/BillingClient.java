/*
 * Stand-in for the Google Play Billing library 4.0 (com.android.billingclient.api): Google Play's
 * store service cannot be reached here. The store it talks to is held in this process and holds
 * nothing paid: the connection succeeds, no product has details and nothing is owned unless a
 * test's own call records it, and a billing flow ends unpaid (USER_CANCELED) unless a test chose
 * another result. Like the real client, listeners are called on the main thread after the call
 * returns.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Client of the store: connection, product details, owned purchases, billing flows,
 * acknowledgement and consumption.
 */
public abstract class BillingClient {

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new StoreClient(listener);
        }
    }

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    public abstract void queryPurchasesAsync(String skuType, PurchasesResponseListener listener);

    @Deprecated
    public abstract Purchase.PurchasesResult queryPurchases(String skuType);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

    public abstract void consumeAsync(ConsumeParams params, ConsumeResponseListener listener);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    // The store, shared by every client of the process as the device's store app is.

    private static boolean serviceAvailable = true;
    private static final List<Long> connectionTimes = new ArrayList<>();
    private static final Map<String, List<SkuDetails>> skuDetails = new HashMap<>();
    private static final Map<String, List<Purchase>> purchases = new HashMap<>();
    private static final Set<StoreClient> connectedClients = Collections.newSetFromMap(new WeakHashMap<>());
    private static BillingResult nextFlowResult;
    private static Purchase nextFlowPurchase;
    private static BillingResult nextConsumeResult;

    /**
     * Lists a product in the store under its type.
     */
    public static void recordSkuDetails(String skuType, SkuDetails details) {
        listOf(skuDetails, skuType).add(details);
    }

    /**
     * Makes the purchase owned, under its type.
     */
    public static void recordPurchase(String skuType, Purchase purchase) {
        listOf(purchases, skuType).add(purchase);
    }

    /**
     * The next billing flow ends with this response code; with OK the purchase becomes owned and
     * is reported.
     */
    public static void setNextBillingFlowResult(int responseCode, Purchase purchase) {
        nextFlowResult = result(responseCode, "Billing flow result chosen by the caller.");
        nextFlowPurchase = purchase;
    }

    /**
     * The next consume answers this response code; only OK consumes.
     */
    public static void setNextConsumeResult(int responseCode) {
        nextConsumeResult = result(responseCode, "Consume result chosen by the caller.");
    }

    /**
     * An unavailable service fails every setup, and connected clients are told it disconnected.
     */
    public static void setServiceAvailable(boolean available) {
        serviceAvailable = available;
        if (!available) {
            for (StoreClient client : connectedClients)
                client.disconnect();
            connectedClients.clear();
        }
    }

    /**
     * The uptime (SystemClock.uptimeMillis) of every startConnection call so far.
     */
    public static List<Long> connectionTimes() {
        return new ArrayList<>(connectionTimes);
    }

    /**
     * Empties the store and makes the service available again. Clients connected so far are
     * dropped without being told.
     */
    public static void clearStore() {
        serviceAvailable = true;
        connectionTimes.clear();
        skuDetails.clear();
        purchases.clear();
        for (StoreClient client : connectedClients)
            client.connected = false;
        connectedClients.clear();
        nextFlowResult = null;
        nextFlowPurchase = null;
        nextConsumeResult = null;
    }

    private static <T> List<T> listOf(Map<String, List<T>> map, String skuType) {
        List<T> list = map.get(skuType);
        if (list == null) {
            list = new ArrayList<>();
            map.put(skuType, list);
        }
        return list;
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    private static final BillingResult OK_RESULT = result(BillingResponseCode.OK, "");
    private static final BillingResult DISCONNECTED_RESULT = result(BillingResponseCode.SERVICE_DISCONNECTED,
            "Client is not connected to the billing service.");
    private static final BillingResult NOT_OWNED_RESULT = result(BillingResponseCode.ERROR, "Item not owned.");

    private static Purchase findPurchase(String skuType, String purchaseToken) {
        for (Purchase purchase : listOf(purchases, skuType))
            if (purchase.getPurchaseToken().equals(purchaseToken))
                return purchase;
        return null;
    }

    private static boolean owns(String skuType, String sku) {
        for (Purchase purchase : listOf(purchases, skuType))
            if (purchase.getSkus().contains(sku))
                return true;
        return false;
    }

    private static final class StoreClient extends BillingClient {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final PurchasesUpdatedListener purchasesUpdatedListener;
        private BillingClientStateListener stateListener;
        private boolean connected;

        StoreClient(PurchasesUpdatedListener purchasesUpdatedListener) {
            this.purchasesUpdatedListener = purchasesUpdatedListener;
        }

        private void disconnect() {
            connected = false;
            final BillingClientStateListener listener = stateListener;
            handler.post(listener::onBillingServiceDisconnected);
        }

        @Override
        public void startConnection(BillingClientStateListener listener) {
            connectionTimes.add(SystemClock.uptimeMillis());
            stateListener = listener;
            if (!serviceAvailable) {
                BillingResult unavailable = result(BillingResponseCode.SERVICE_UNAVAILABLE, "Billing service unavailable on device.");
                handler.post(() -> listener.onBillingSetupFinished(unavailable));
                return;
            }
            handler.post(() -> {
                connected = true;
                connectedClients.add(this);
                listener.onBillingSetupFinished(OK_RESULT);
            });
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            if (!connected) {
                handler.post(() -> listener.onSkuDetailsResponse(DISCONNECTED_RESULT, null));
                return;
            }
            final List<SkuDetails> found = new ArrayList<>();
            for (SkuDetails details : listOf(skuDetails, params.getSkuType()))
                if (params.getSkusList().contains(details.getSku()))
                    found.add(details);
            handler.post(() -> listener.onSkuDetailsResponse(OK_RESULT, found));
        }

        @Override
        public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
            final Purchase.PurchasesResult owned = queryPurchases(skuType);
            handler.post(() -> listener.onQueryPurchasesResponse(owned.getBillingResult(), owned.getPurchasesList()));
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            if (!connected)
                return new Purchase.PurchasesResult(DISCONNECTED_RESULT, new ArrayList<>());
            return new Purchase.PurchasesResult(OK_RESULT, new ArrayList<>(listOf(purchases, skuType)));
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            BillingResult answer = DISCONNECTED_RESULT;
            if (connected) {
                Purchase purchase = findPurchase(SkuType.INAPP, params.getPurchaseToken());
                if (purchase == null)
                    purchase = findPurchase(SkuType.SUBS, params.getPurchaseToken());
                answer = purchase == null ? NOT_OWNED_RESULT : OK_RESULT;
                if (purchase != null)
                    purchase.markAcknowledged();
            }
            final BillingResult result = answer;
            handler.post(() -> listener.onAcknowledgePurchaseResponse(result));
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            final String token = params.getPurchaseToken();
            BillingResult answer = DISCONNECTED_RESULT;
            if (connected) {
                Purchase purchase = findPurchase(SkuType.INAPP, token);
                answer = nextConsumeResult != null ? nextConsumeResult : purchase == null ? NOT_OWNED_RESULT : OK_RESULT;
                nextConsumeResult = null;
                if (purchase != null && answer.getResponseCode() == BillingResponseCode.OK)
                    listOf(purchases, SkuType.INAPP).remove(purchase);
            }
            final BillingResult result = answer;
            handler.post(() -> listener.onConsumeResponse(result, token));
        }

        /**
         * Shows nothing: the flow ends as the caller chose, or already owned when the product is
         * owned, or else canceled by the user. A subscription bought in place of another ends the
         * old one.
         */
        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            if (!connected)
                return DISCONNECTED_RESULT;
            SkuDetails details = params.getSkuDetails();
            if (details == null)
                return result(BillingResponseCode.DEVELOPER_ERROR, "SKU details are required to launch a billing flow.");
            BillingResult end = result(BillingResponseCode.USER_CANCELED, "The user canceled the purchase.");
            List<Purchase> bought = null;
            if (owns(details.getType(), details.getSku())) {
                end = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
            } else if (nextFlowResult != null) {
                end = nextFlowResult;
                if (end.getResponseCode() == BillingResponseCode.OK && nextFlowPurchase != null) {
                    Purchase old = findPurchase(details.getType(), params.getOldSkuPurchaseToken());
                    if (old != null)
                        listOf(purchases, details.getType()).remove(old);
                    recordPurchase(details.getType(), nextFlowPurchase);
                    bought = Collections.singletonList(nextFlowPurchase);
                }
            }
            nextFlowResult = null;
            nextFlowPurchase = null;
            final BillingResult result = end;
            final List<Purchase> reported = bought;
            handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, reported));
            return OK_RESULT;
        }
    }
}
