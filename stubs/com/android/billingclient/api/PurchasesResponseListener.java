/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, 4.x API): the listener interface
 * PurchasesResponseListener, answered by the stand-in BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
