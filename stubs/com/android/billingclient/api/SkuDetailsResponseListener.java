/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, 4.x API): the listener interface
 * SkuDetailsResponseListener, answered by the stand-in BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
