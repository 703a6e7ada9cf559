/*
 * Connects to Google Play Billing, loads product details, tracks the purchase state of each SKU
 * and drives purchases, consumption and acknowledgement, reporting results to a
 * BillingManagerListener. The constructor starts the connection. Setup success sets
 * billingSetupComplete and notifies the listener, while failure or disconnect schedules reconnects
 * on the main-thread handler with doubling delays. The fetch methods record which product IDs are
 * consumable and fill skuDetailsLiveDataMap, which purchase() reads to launch a flow. Purchase
 * lists from onPurchasesUpdated, refreshPurchases and resume all pass through processPurchaseList,
 * which checks signatures, updates skuStateMap and purchasedProducts, then consumes or
 * acknowledges each purchase asynchronously; billingFlowInProcess is set when a flow launches and
 * cleared by every onPurchasesUpdated outcome, so resume does not refresh mid-flow.
 */
package com.zenvalin.iab;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class responsible for connecting to Google Play billing service, loading relevant skus from the Play Store
 * and mediating subsequent communication with the store.
 */
public class BillingManager implements LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener,
        SkuDetailsResponseListener {

    private static final String TAG = "ZenvaLin IAB: " + BillingManager.class.getSimpleName();
    /**
     * Static main-looper handler that runs the delayed reconnect attempts; each posted task
     * references this manager until it runs.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * May be null; every notification to it checks for null first.
     */
    private final BillingManagerListener billingManagerListener;
    private final BillingClient billingClient;
    private boolean billingFlowInProcess = false;        //Tracks if the billing flow is in process
    private boolean billingSetupComplete = false;        //Tracks if setup of Billing client is complete
    private boolean billingRestorePurchase = false;        //Tracks if status of Billing client is complete when restore Purchase

    /**
     * Both flags are cleared at the start of refreshPurchases and set by their own query
     * callbacks; processPurchaseList fires onPurchaseHistoryRestored only when both are true and
     * billingRestorePurchase is still set.
     */
    private boolean billingRestorePurchaseIapStatus = false;        //Tracks status restore purchase iap
    private boolean billingRestorePurchaseSubscriptionStatus = false;        //Tracks status restore purchase subscription

    /**
     * Stored by reference from the fetch methods; of the three lists only consumeProductIds is
     * read outside them, by processPurchaseList, to decide whether a purchase is consumed instead
     * of acknowledged.
     */
    private List<String> nonConsumeProductIds = new ArrayList<>();
    private List<String> consumeProductIds = new ArrayList<>();
    private List<String> subscriptionProductIds = new ArrayList<>();
    /**
     * SKU to latest SkuState; entries are created only by setSkuStateFromPurchase, and setSkuState
     * refuses SKUs that have no entry yet.
     */
    private Map<String, SkuState> skuStateMap = new HashMap<>();
    /**
     * SKU to details from every successful query, accumulated across calls; purchase() and the
     * getters read it, and an SKU absent here makes canPurchase return false.
     */
    private Map<String, SkuDetails> skuDetailsLiveDataMap = new HashMap<>();
    /**
     * Purchases whose consumeAsync is still pending, compared by Purchase equality, so a purchase
     * seen again while in flight is not sent twice.
     */
    private final Set<Purchase> purchaseConsumptionInProcess = new HashSet<>();
    /**
     * SKUs acknowledged or consumed successfully, appended in callback order and never cleared in
     * this class; observeNewPurchases hands out this same list.
     */
    private final List<String> newPurchase = new ArrayList<>();
    /**
     * SKUs whose consumption succeeded; observeConsumedPurchases exposes this same list.
     */
    private final List<String> purchaseConsumed = new ArrayList<>();

    /**
     * Replaced wholesale by each non-null list passed to processPurchaseList; the purchase getters
     * filter it.
     */
    private List<Purchase> purchasedProducts = new ArrayList<>();//Track all Purchases

    /**
     * Current reconnect delay: doubled after each scheduled retry, capped at the maximum, and
     * reset to the start value once setup succeeds.
     */
    private long reconnectMilliseconds = Constants.RECONNECT_TIMER_START_MILLISECONDS;
    /**
     * Key handed to Security.verifyPurchase for every purchased item before its state is recorded.
     */
    private final String signatureBase64;

    /**
     * Builds the client with this object as purchase listener and pending purchases enabled, then
     * connects at once; completion arrives in onBillingSetupFinished, and until then isInitialized
     * returns false.
     */
    public BillingManager(Context context, String signatureBase64, BillingManagerListener billingManagerListener) {
        this.billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        this.billingClient.startConnection(this);
        this.signatureBase64 = signatureBase64;
        this.billingManagerListener = billingManagerListener;
    }

    public boolean isInitialized() {
        return billingSetupComplete;
    }

    /**
     * Remembers the list and requests INAPP details; results land in onSkuDetailsResponse.
     */
    public void fetchNonConsumeSkuDetails(List<String> mList) {
        this.nonConsumeProductIds = mList;
        querySkuDetailsAsync(nonConsumeProductIds, BillingClient.SkuType.INAPP);
    }

    /**
     * Call before purchases are processed: only purchases whose SKUs are in this list are consumed
     * by processPurchaseList, all others are acknowledged and stay owned.
     */
    public void fetchConsumeSkuDetails(List<String> mList) {
        this.consumeProductIds = mList;
        querySkuDetailsAsync(consumeProductIds, BillingClient.SkuType.INAPP);
    }

    /**
     * Queried as SUBS; replacing the list does not remove details already cached for earlier SKUs.
     */
    public void fetchSubscriptionSkuDetails(List<String> mList) {
        this.subscriptionProductIds = mList;
        querySkuDetailsAsync(subscriptionProductIds, BillingClient.SkuType.SUBS);
    }

    /**
     * Calls the billing client to query sku details for the given SKUs of the given type.
     * SKU details are useful for displaying item names and price lists to the user, and are required to
     * make a purchase.
     */
    private void querySkuDetailsAsync(final List<String> skuList, final @BillingClient.SkuType String itemType) {
        SkuDetailsParams.Builder param = SkuDetailsParams.newBuilder().setType(itemType).setSkusList(skuList);
        billingClient.querySkuDetailsAsync(param.build(), this);
    }

    /**
     * In order to make purchases, you need the {@link SkuDetails} for the item or subscription.
     * This receives the result of {@link #querySkuDetailsAsync(List, String)}.
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK: {
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                    Log.e(TAG, "onSkuDetailsResponse: " + "Found null or empty SkuDetails. "
                            + "Check to see if the SKUs you requested are correctly published "
                            + "in the Google Play Console.");
                } else {
                    // Details merge into the map by SKU, so a later response for the same SKU
                    // overwrites the older entry.
                    for (SkuDetails skuDetails : skuDetailsList) {
                        String sku = skuDetails.getSku();
                        skuDetailsLiveDataMap.put(sku, skuDetails);
                    }
                    // The listener receives every detail cached so far, not just this response:
                    // after fetching a and b as INAPP and then s as SUBS, the second callback
                    // delivers a, b and s, in HashMap order.
                    if (null != billingManagerListener)
                        billingManagerListener.onSkuDetailsResponse(new ArrayList<>(skuDetailsLiveDataMap.values()));
                }
                break;
            }
            // These failure codes reach the listener as onBillingError, with the debug message
            // wrapped in a Throwable.
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR: {
                Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                reportBillingError(responseCode, debugMessage);
                break;
            }
            // Cancellation is only logged, with no error report.
            case BillingClient.BillingResponseCode.USER_CANCELED: {
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            }
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                // These response codes are not expected.
            default:
                Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
        }
    }

    /**
     * Returns the internal list itself, so callers see later additions and any change they make
     * alters this manager's record.
     */
    public final List<String> observeNewPurchases() {
        return newPurchase;
    }

    public final List<String> observeConsumedPurchases() {
        return purchaseConsumed;
    }

    /**
     * True only for PURCHASED_AND_ACKNOWLEDGED; pending, unacknowledged and unrecorded SKUs all
     * give false.
     */
    public boolean isPurchased(String productId) {
        SkuState purchaseSate = skuStateMap.get(productId);
        return SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED == purchaseSate;
    }

    private boolean canPurchaseFromSkuDetails(SkuState skuState) {
        return SkuState.SKU_STATE_UNPURCHASED == skuState;
    }

    /**
     * Needs both cached details and a recorded UNPURCHASED state; since state entries come only
     * from processed purchases, an SKU reaches that state after its consumption succeeds or from a
     * purchase in UNSPECIFIED_STATE.
     */
    public boolean canPurchase(String productId) {
        SkuDetails skuDetails = skuDetailsLiveDataMap.get(productId);
        SkuState skuState = skuStateMap.get(productId);
        return skuState != null && skuDetails != null && canPurchaseFromSkuDetails(skuState);
    }

    /**
     * Collects SKUs of acknowledged purchases in purchasedProducts, the last non-null list
     * processed; a purchase with several SKUs contributes each of them.
     */
    public List<String> getListPurchasedProducts() {
        List<String> purchased = new ArrayList<>();
        for (Purchase item : purchasedProducts)
            if (item.isAcknowledged())
                purchased.addAll(item.getSkus());
        return purchased;
    }

    /**
     * Like getListPurchasedProducts but also requires auto-renewing, so a purchase whose renewal
     * is off is left out.
     */
    public List<String> getListPurchasedSubscriptions() {
        List<String> purchased = new ArrayList<>();
        for (Purchase item : purchasedProducts)
            if (item.isAcknowledged() && item.isAutoRenewing())
                purchased.addAll(item.getSkus());
        return purchased;
    }

    public List<Purchase> getListPurchaseDetails() {
        List<Purchase> purchased = new ArrayList<>();
        for (Purchase item : purchasedProducts)
            if (item.isAcknowledged())
                purchased.add(item);
        return purchased;
    }

    /**
     * Returns the first purchase containing the SKU whatever its state or acknowledgement, or null
     * if none does.
     */
    public Purchase getPurchaseDetails(String skuDetails) {
        for (Purchase item : purchasedProducts)
            if (item.getSkus().contains(skuDetails))
                return item;
        return null;
    }

    public SkuDetails getSkuDetails(String skuDetails) {
        return skuDetailsLiveDataMap.get(skuDetails);
    }

    /**
     * Keeps input order and skips SKUs with no cached details, so the result can be shorter than
     * skuList.
     */
    public List<SkuDetails> getListSkuDetails(List<String> skuList) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : skuList) {
            SkuDetails skuDetails = getSkuDetails(sku);
            if (null != skuDetails)
                list.add(skuDetails);
        }
        return list;
    }

    /**
     * These getters return null when the SKU has no cached details.
     */
    public final String getSkuTitle(String sku) {
        final SkuDetails skuDetails = skuDetailsLiveDataMap.get(sku);
        return skuDetails != null ? skuDetails.getTitle() : null;
    }

    public final String getSkuPriceCurrencyCode(String sku) {
        final SkuDetails skuDetails = skuDetailsLiveDataMap.get(sku);
        return skuDetails != null ? skuDetails.getPriceCurrencyCode() : null;
    }

    public final String getSkuPrice(String sku) {
        final SkuDetails skuDetails = skuDetailsLiveDataMap.get(sku);
        return skuDetails != null ? skuDetails.getPrice() : null;
    }

    public final String getSkuDescription(String sku) {
        final SkuDetails skuDetails = skuDetailsLiveDataMap.get(sku);
        return skuDetails != null ? skuDetails.getDescription() : null;
    }

    //Restore purchase
    public void refreshPurchases() {
        // Starts a restore: both completion flags reset here and each query callback sets its own,
        // so only the second callback to run passes the check at the end of processPurchaseList
        // and notifies the listener once.
        billingRestorePurchase = true;
        billingRestorePurchaseIapStatus = false;
        billingRestorePurchaseSubscriptionStatus = false;

        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, purchases) -> {
            billingRestorePurchaseIapStatus = true;
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
                // A failed or empty result still goes through processPurchaseList with null so the
                // restore completion check runs.
                processPurchaseList(null);
            } else {
                if (purchases.size() > 0) {
                    processPurchaseList(purchases);
                } else {
                    processPurchaseList(null);
                }
            }
        });

        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, purchases) -> {
            billingRestorePurchaseSubscriptionStatus = true;
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "Problem getting subscriptions: " + billingResult.getDebugMessage());
                processPurchaseList(null);
            } else {
                if (purchases.size() > 0) {
                    processPurchaseList(purchases);
                } else {
                    processPurchaseList(null);
                }
            }
        });


        Log.d(TAG, "Refreshing purchases started.");
    }

    @Deprecated
    private List<Purchase> getPurchases(String[] PRODUCTS, @BillingClient.SkuType String PRODUCT_TYPE) {
        // Synchronous query whose results are filtered to purchases holding any SKU in PRODUCTS;
        // the contains check adds a purchase once even when several of its SKUs match.
        Purchase.PurchasesResult iapResult = billingClient.queryPurchases(PRODUCT_TYPE);
        BillingResult billingResult = iapResult.getBillingResult();
        List<Purchase> purchasesList = new LinkedList<>();
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
        } else {
            List<Purchase> purchases = iapResult.getPurchasesList();
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    for (String RESTORE : PRODUCTS) {
                        List<String> strList = purchase.getSkus();
                        for (String productId : strList)
                            if (productId.equals(RESTORE))
                                if (!purchasesList.contains(purchase))
                                    purchasesList.add(purchase);
                    }
                }
            }
        }
        return purchasesList;
    }

    /**
     * Looks up owned INAPP purchases and consumes the first one containing PRODUCT; it does not
     * require the SKU to be in consumeProductIds.
     */
    public void consumeInAppPurchase(String PRODUCT) {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
            } else {
                for (Purchase purchase : purchases) {
                    List<String> strList = purchase.getSkus();
                    for (String productId : strList) {
                        if (productId.equals(PRODUCT)) {
                            consumePurchase(purchase);
                            // Leaves only the callback, skipping the not-found log below; a failed
                            // query reaches that log as well.
                            return;
                        }
                    }
                }
            }
            Log.e(TAG, "Unable to consume SKU: " + PRODUCT + " Sku not found.");
        });
    }

    /**
     * @param purchase an up-to-date object to set the state for the Sku
     */
    private void setSkuStateFromPurchase(Purchase purchase) {
        // Every SKU of a purchase gets the same state, derived from the purchase's single purchase
        // state and acknowledgement flag.
        List<String> purchaseSkus = purchase.getSkus();
        for (String sku : purchaseSkus) {
            switch (purchase.getPurchaseState()) {
                case Purchase.PurchaseState.PENDING:
                    skuStateMap.put(sku, SkuState.SKU_STATE_PENDING);
                    break;
                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                    skuStateMap.put(sku, SkuState.SKU_STATE_UNPURCHASED);
                    break;
                case Purchase.PurchaseState.PURCHASED:
                    // Unacknowledged purchases stay at SKU_STATE_PURCHASED until the acknowledge
                    // callback in processPurchaseList upgrades them.
                    if (purchase.isAcknowledged()) {
                        skuStateMap.put(sku, SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
                    } else {
                        skuStateMap.put(sku, SkuState.SKU_STATE_PURCHASED);
                    }
                    break;
                default:
                    // Unknown states leave the map unchanged and log once per SKU.
                    Log.e(TAG, "Purchase in unknown state: " + purchase.getPurchaseState());
            }
        }
    }

    /**
     * @param sku   to be mapped to the purchase state
     * @param state mapped to the sku
     */
    private void setSkuState(String sku, SkuState state) {
        // Only updates SKUs that already have an entry, which setSkuStateFromPurchase creates
        // before any consume or acknowledge call, so those callbacks find their SKUs.
        SkuState skuState = skuStateMap.get(sku);
        if (null == skuState)
            Log.e(TAG, "Unknown SKU " + sku + ". Check to make sure SKU matches SKUS in the Play developer console.");
        else
            skuStateMap.put(sku, state);

    }

    /**
     * @param purchases the up-to-date list of purchases. This is the only method that should
     *                  ever interact with purchases to ensure stale data is removed.
     */
    private void processPurchaseList(List<Purchase> purchases) {
        if (null != purchases) {
            purchasedProducts = purchases;
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Purchased items failing the signature check get no state, no consumption and
                    // no acknowledgement.
                    if (!isSignatureValid(purchase)) {
                        Log.e(TAG, "Invalid signature on purchase. Check to make sure your public key is correct.");
                        continue;
                    }
                    // State is recorded before consuming or acknowledging so setSkuState in those
                    // callbacks has an entry to update.
                    setSkuStateFromPurchase(purchase);
                    boolean isConsumable = false;
                    List<String> purchaseSkus = purchase.getSkus();
                    //Check one of the Skus from purchase is a consumable item
                    for (String sku : purchaseSkus) {
                        // isConsumable turns true at a consumable SKU; a later non-consumable SKU
                        // resets it and stops the loop, so with consumable coins listed before
                        // non-consumable premium the purchase is acknowledged rather than
                        // consumed.
                        if (consumeProductIds.contains(sku)) {
                            isConsumable = true;
                        } else if (isConsumable) {
                            //The purchase has multiple SKUs and at least one is consumable and at least one is not consumable, so log an error.
                            isConsumable = false;
                            Log.e(TAG, "Purchase cannot contain a mixture of consumable"
                                    + "and non-consumable items: "
                                    + purchase.getSkus().toString());
                            break;
                        }
                    }
                    // Consumables are consumed even if already acknowledged; non-consumables are
                    // acknowledged once, and later passes only refresh their state.
                    if (isConsumable) {
                        consumePurchase(purchase);
                    } else if (!purchase.isAcknowledged()) {
                        // Acknowledge non-consumable purchases that are not yet acknowledged
                        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                        // On success every SKU becomes acknowledged, is appended to newPurchase
                        // and the listener gets onProductPurchased; any other response code leaves
                        // the state at SKU_STATE_PURCHASED with no report.
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                            int responseCode = billingResult.getResponseCode();
                            if (responseCode == BillingClient.BillingResponseCode.OK) {
                                for (String sku : purchase.getSkus()) {
                                    setSkuState(sku, SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
                                }
                                newPurchase.addAll(purchase.getSkus());
                                if (null != billingManagerListener)
                                    billingManagerListener.onProductPurchased(purchase);
                            }
                        });
                    }
                }
                // Handle pending purchases
                else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    // Pending and other non-purchased states only update skuStateMap; nothing is
                    // consumed or acknowledged until a later pass sees PURCHASED.
                    setSkuStateFromPurchase(purchase);
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                    setSkuStateFromPurchase(purchase);
                } else {
                    // Unknown state is logged by setSkuStateFromPurchase
                    setSkuStateFromPurchase(purchase);
                }
            }
        } else {
            Log.d(TAG, "Empty purchase list.");
        }
        // Runs for null lists too, so a restore whose queries failed or returned nothing still
        // ends with onPurchaseHistoryRestored.
        if (billingRestorePurchase && billingRestorePurchaseIapStatus && billingRestorePurchaseSubscriptionStatus) {
            billingRestorePurchase = false;
            if (null != billingManagerListener)
                billingManagerListener.onPurchaseHistoryRestored();
        }
    }

    /**
     * The guard set keeps repeated processing of the same purchase from sending a second request
     * while consumeAsync is pending.
     */
    private void consumePurchase(Purchase purchase) {
        // weak check to make sure we're not already consuming the purchase.
        if (purchaseConsumptionInProcess.contains(purchase)) {
            return;
        }

        purchaseConsumptionInProcess.add(purchase);

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            // always take the purchase out of flight so that we can re-consume.
            purchaseConsumptionInProcess.remove(purchase);
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Consumption successful. Delivering entitlement.");
                // Success marks the SKUs UNPURCHASED, which lets canPurchase allow buying again,
                // and records them in both purchaseConsumed and newPurchase.
                purchaseConsumed.addAll(purchase.getSkus());
                for (String sku : purchase.getSkus()) {
                    setSkuState(sku, SkuState.SKU_STATE_UNPURCHASED);
                }
                newPurchase.addAll(purchase.getSkus());
            } else {
                // Failures go to the listener; the purchase has already left the guard set, so a
                // later pass retries consumption.
                Log.e(TAG, "Error while consuming: " + debugMessage);
                reportBillingError(responseCode, debugMessage);
            }
            Log.d(TAG, "End consumption flow.");
        });
    }

    /**
     * Launches the Play purchase screen for productId from cached details, so its fetch must have
     * completed first; passing RESTORE SKUs makes it replace one owned subscription among them.
     */
    public void purchase(Activity activity, String productId, String... RESTORE) {

        SkuDetails skuDetails = skuDetailsLiveDataMap.get(productId);
        if (null != RESTORE && RESTORE.length > 0) {
            //look up the subscriptions the user already has, to upgrade from exactly one of them
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, purchases) -> {
                List<Purchase> purchasesList = new LinkedList<>();
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
                } else {
                    // Collects owned subscriptions holding any RESTORE SKU, each purchase at most
                    // once.
                    for (Purchase purchase : purchases) {
                        for (String RESTORE_PRODUCT : RESTORE) {
                            List<String> strList = purchase.getSkus();
                            for (String sku : strList)
                                if (sku.equals(RESTORE_PRODUCT))
                                    if (!purchasesList.contains(purchase))
                                        purchasesList.add(purchase);
                        }

                    }
                }
                BillingFlowParams.Builder billingFlowParams = BillingFlowParams.newBuilder();
                billingFlowParams.setSkuDetails(skuDetails);
                // Exactly one match supplies the old purchase token to replace; with none or
                // several no flow is launched, and several are logged.
                switch (purchasesList.size()) {
                    case 0:
                        // Do nothing
                        break;
                    case 1:
                        Purchase oldPurchaseSub = purchasesList.get(0);
                        billingFlowParams.setSubscriptionUpdateParams(
                                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                        .setOldSkuPurchaseToken(oldPurchaseSub.getPurchaseToken())
                                        .build());
                        BillingResult responseCode = billingClient.launchBillingFlow(activity, billingFlowParams.build());
                        if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Marks the flow so resume skips refreshing until onPurchasesUpdated
                            // clears the flag.
                            billingFlowInProcess = true;
                        } else {
                            Log.e(TAG, "Billing failed: + " + responseCode.getDebugMessage());
                        }
                        break;
                    default:
                        Log.e(TAG, purchasesList.size() + " subscriptions subscribed to. Upgrade not possible.");
                        break;
                }
            });
        } else {
            BillingFlowParams.Builder billingFlowParams = BillingFlowParams.newBuilder();
            billingFlowParams.setSkuDetails(skuDetails);
            // launchBillingFlow's immediate result only says whether the screen opened; the
            // purchase outcome arrives later in onPurchasesUpdated.
            BillingResult responseCode = billingClient.launchBillingFlow(activity, billingFlowParams.build());
            if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                billingFlowInProcess = true;
            } else {
                Log.e(TAG, "Billing failed: + " + responseCode.getDebugMessage());
            }
        }
    }

    public boolean getBillingFlowInProcess() {
        return billingFlowInProcess;
    }

    private boolean isSignatureValid(Purchase purchase) {
        // Delegates to Security.verifyPurchase with the purchase JSON, its signature and the key
        // given to the constructor.
        return Security.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature(), signatureBase64);
    }

    private void reportBillingError(int code, String message) {
        // Wraps the message in a Throwable so listeners receive one error type from both
        // overloads.
        reportBillingError(code, new Throwable(message));
    }

    private void reportBillingError(int code, Throwable tr) {
        if (null != billingManagerListener)
            billingManagerListener.onBillingError(code, tr);
    }

    /**
     * Runs on ON_RESUME once this object is registered as an observer of a lifecycle.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resume() {
        Log.d(TAG, "ON_RESUME");
        // Reloads owned purchases on resume, but not before setup completes or during a launched
        // flow, whose result comes through onPurchasesUpdated instead.
        boolean _billingFlowInProcess = billingFlowInProcess;
        if (billingSetupComplete && !_billingFlowInProcess)
            refreshPurchases();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // billingFlowInProcess is cleared on every branch, including before the early
                // return after processing.
                if (purchases != null) {
                    billingFlowInProcess = false;
                    processPurchaseList(purchases);
                    return;
                } else {
                    Log.d(TAG, "Null Purchase List Returned from OK response!");
                }
                billingFlowInProcess = false;
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                reportBillingError(responseCode, debugMessage);
                billingFlowInProcess = false;
                break;
            // Already-owned is reported to the listener without refreshing purchases here.
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                if (null != billingManagerListener)
                    billingManagerListener.onProductAlreadyPurchased();
                billingFlowInProcess = false;
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                billingFlowInProcess = false;
                break;
            default:
                Log.d(TAG, "BillingResult [" + billingResult.getResponseCode() + "]: " + billingResult.getDebugMessage());
                billingFlowInProcess = false;
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Cleared so resume stops refreshing until a reconnect succeeds.
        billingSetupComplete = false;
        retryBillingServiceConnectionWithExponentialBackoff();
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // Success resets the backoff so a later disconnect starts again from one second.
            reconnectMilliseconds = Constants.RECONNECT_TIMER_START_MILLISECONDS;
            billingSetupComplete = true;
            if (null != billingManagerListener)
                billingManagerListener.onBillingInitialized();
        } else {
            retryBillingServiceConnectionWithExponentialBackoff();
        }
    }

    /**
     * Schedules startConnection after the current delay, then doubles it: retries wait 1 s, 2 s, 4
     * s and onward, and the 11th and later wait the 900000 ms cap because 1000 × 2^10 = 1024000
     * exceeds it.
     */
    private void retryBillingServiceConnectionWithExponentialBackoff() {
        handler.postDelayed(
                () -> billingClient.startConnection(this),
                reconnectMilliseconds
        );
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, Constants.RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }
}
