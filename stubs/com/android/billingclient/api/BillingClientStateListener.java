/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, 4.x API): the listener interface
 * BillingClientStateListener, answered by the stand-in BillingClient.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
