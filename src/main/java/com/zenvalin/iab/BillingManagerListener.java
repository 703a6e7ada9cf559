package com.zenvalin.iab;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * What BillingManager tells the app. Called on the main thread.
 */
public interface BillingManagerListener {
    /**
     * Every SKU detail loaded so far, after a details query answered with some.
     */
    void onSkuDetailsResponse(List<SkuDetails> skuDetailsList);

    /**
     * A verified purchase was acknowledged by the store.
     */
    void onProductPurchased(Purchase purchase);

    /**
     * Both purchase types were queried after refreshPurchases.
     */
    void onPurchaseHistoryRestored();

    void onBillingError(int errorCode, Throwable error);

    /**
     * A billing flow ended because the user already owns the product.
     */
    void onProductAlreadyPurchased();

    /**
     * The billing client is connected and ready.
     */
    void onBillingInitialized();
}
