package com.zenvalin.magazine.managers;

import com.zenvalin.iab.BillingManager;
import com.zenvalin.magazine.models.Bundle;
import com.zenvalin.magazine.models.Reader;

/**
 * Answers what the reader has unlocked: opt-in (a reader account) and subscription (billing).
 */
public class PurchaseManager {

    private static final PurchaseManager ourInstance = new PurchaseManager();

    public static PurchaseManager getInstance() {
        return ourInstance;
    }

    private PurchaseManager() {
    }

    /**
     * A reader is signed in.
     */
    public Boolean getIsOptinRegistered() {
        return Reader.getInstance().isUserSession();
    }

    /**
     * A reader is signed in and has confirmed the account.
     */
    public Boolean getIsOptinValidated() {
        return Reader.getInstance().isUserSession() && Reader.getInstance().isUserConfirmed();
    }

    /**
     * One of the bundle's subscriptions is purchased, verified and acknowledged.
     */
    public Boolean getIsSubscribed() {
        BillingManager billingManager = InAppPurchaseManager.getInstance().getBillingManager();
        if (billingManager == null)
            return false;
        for (String subscriptionId : Bundle.getInstance().getSubscriptionIds())
            if (billingManager.isPurchased(subscriptionId))
                return true;
        return false;
    }
}
