/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, 4.x API): the listener interface
 * ConsumeResponseListener, answered by the stand-in BillingClient.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
