package com.zenvalin.magazine.managers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.zenvalin.iab.BillingManager;
import com.zenvalin.iab.BillingManagerListener;
import com.zenvalin.magazine.activities.ShelfActivity;
import com.zenvalin.magazine.models.Bundle;
import com.zenvalin.magazine.models.Settings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Joins the app to Google Play billing: loads the app's products, restores purchases and sends
 * every purchase to the Zenvalin API for verification.
 */
public class InAppPurchaseManager implements BillingManagerListener {
    private static final String TAG = "InAppPurchaseManager";

    private static final InAppPurchaseManager ourInstance = new InAppPurchaseManager();

    private BillingManager billingManager;

    public static InAppPurchaseManager getInstance() {
        return ourInstance;
    }

    private InAppPurchaseManager() {
    }

    /**
     * Connects to the store with the app's license key. Purchases only verify against that key.
     */
    public void initialize(Context context) {
        billingManager = new BillingManager(context, Settings.getInstance().getGooglePlayLicenseKey(), this);
    }

    /**
     * Null before initialize. It refreshes purchases on ON_RESUME of the lifecycle it observes.
     */
    public BillingManager getBillingManager() {
        return billingManager;
    }

    /**
     * "subs" for the bundle's subscription ids, "inapp" for any other SKU.
     */
    public String getProductType(String sku) {
        if (Bundle.getInstance().getSubscriptionIds().contains(sku))
            return BillingClient.SkuType.SUBS;
        return BillingClient.SkuType.INAPP;
    }

    /**
     * Launches the purchase of the bundle's first subscription.
     */
    public void subscribe(Activity activity) {
        List<String> subscriptionIds = Bundle.getInstance().getSubscriptionIds();
        if (!subscriptionIds.isEmpty())
            billingManager.purchase(activity, subscriptionIds.get(0));
    }

    private void verifyPurchases(List<Purchase> purchases) {
        NetworkManager.getInstance().purchaseVerification(new NetworkManager.PurchasesVerificationPayload(purchases), new NetworkManager.PurchaseVerificationCallback() {
            @Override
            public void onPurchasesVerificationResponse() {
                Log.d(TAG, "Purchases verified: " + purchases.size());
            }

            @Override
            public void onPurchasesVerificationFailure(Throwable throwable) {
                Log.e(TAG, "Purchases verification failed: " + throwable.getLocalizedMessage());
            }
        });
    }

    @Override
    public void onBillingInitialized() {
        billingManager.fetchNonConsumeSkuDetails(Bundle.getInstance().getProductIds());
        billingManager.fetchSubscriptionSkuDetails(Bundle.getInstance().getSubscriptionIds());
        billingManager.refreshPurchases();
    }

    @Override
    public void onSkuDetailsResponse(List<SkuDetails> skuDetailsList) {
        Log.d(TAG, "SKU details loaded: " + skuDetailsList.size());
    }

    /**
     * Keeps for the app pages that the reader owns a subscription or a product; true for a
     * subscription.
     */
    private boolean keepOwned(String sku) {
        boolean isSubscription = getProductType(sku).equals(BillingClient.SkuType.SUBS);
        AppPageManager.getInstance().keepReaderState(isSubscription ? AppPageManager.APP_PAGE_CACHE_USER_SUBSCRIBED : AppPageManager.APP_PAGE_CACHE_USER_PURCHASED);
        return isSubscription;
    }

    /**
     * Called once the purchase is verified with the app's key and acknowledged: the reader has it.
     */
    @Override
    public void onProductPurchased(Purchase purchase) {
        verifyPurchases(Collections.singletonList(purchase));
        if (keepOwned(purchase.getSkus().get(0)))
            AppPageManager.getInstance().showPageOnSubscribe();
        else
            AppPageManager.getInstance().showPageOnPurchase();
        // The running shelf shows what the purchase unlocked
        WeakReference<ShelfActivity> shelf = ActivityManager.getInstance().getShelfActivityInstance();
        if (shelf != null && shelf.get() != null)
            shelf.get().showArticles();
    }

    @Override
    public void onPurchaseHistoryRestored() {
        List<Purchase> purchases = billingManager.getListPurchaseDetails();
        if (!purchases.isEmpty())
            verifyPurchases(purchases);
        List<String> skus = new ArrayList<>(Bundle.getInstance().getProductIds());
        skus.addAll(Bundle.getInstance().getSubscriptionIds());
        for (String sku : skus)
            if (billingManager.isPurchased(sku))
                keepOwned(sku);
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        LogManager.getInstance().addLog("error", TAG + " - BillingError " + errorCode + " = " + error.getLocalizedMessage());
    }

    @Override
    public void onProductAlreadyPurchased() {
        Log.i(TAG, "Product already purchased");
    }
}
