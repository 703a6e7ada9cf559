/*
 * Stand-in for the Google Play Billing library 4.0 (com.android.billingclient.api): Google Play's
 * store service cannot be reached here.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
