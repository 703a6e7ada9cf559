/*
 * Stand-in for the Google Play Billing library 4.0 (com.android.billingclient.api): Google Play's
 * store service cannot be reached here.
 */
package com.android.billingclient.api;

/**
 * Told when the connection to the store is set up or lost.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
