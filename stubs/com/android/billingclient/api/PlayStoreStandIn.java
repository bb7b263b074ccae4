/*
 * Stand-in for Google Play Billing (com.android.billingclient.api): the store behind the stand-in
 * BillingClient. It holds the products the example or a test adds and the purchases owned (none
 * at first). A billing flow ends as cancelled by the user; only payNextPurchase(), a test's own
 * call, makes the next flow end as one paid purchase (payNextPurchasePending(): one pending).
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class PlayStoreStandIn {
    /** sku -> SkuDetails JSON */
    private static final Map<String, JSONObject> products = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static String nextPaidOrderId;
    private static int nextPurchaseState;
    private static int counter;

    private PlayStoreStandIn() {
    }

    /** Empties the store: no products, no purchases, no paid purchase to come. */
    public static synchronized void reset() {
        products.clear();
        owned.clear();
        nextPaidOrderId = null;
    }

    /**
     * @param type "inapp" or "subs"
     */
    public static synchronized void addProduct(String sku, String type, String title, long priceMicros, String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currencyCode));
        try {
            JSONObject json = new JSONObject()
                    .put("productId", sku)
                    .put("type", type)
                    .put("title", title)
                    .put("name", title)
                    .put("price", format.format(priceMicros / 1000000d))
                    .put("price_amount_micros", priceMicros)
                    .put("price_currency_code", currencyCode);
            products.put(sku, json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Makes the next billing flow end as a paid purchase (once).
     *
     * @return the Google order id that purchase will carry
     */
    public static synchronized String payNextPurchase() {
        nextPaidOrderId = "GPA.0000-0000-0000-" + String.format(Locale.US, "%05d", ++counter);
        nextPurchaseState = 1;
        return nextPaidOrderId;
    }

    /**
     * Makes the next billing flow end as a purchase whose payment is pending (once).
     *
     * @return the Google order id that purchase will carry
     */
    public static synchronized String payNextPurchasePending() {
        String orderId = payNextPurchase();
        nextPurchaseState = 2;
        return orderId;
    }

    /**
     * Adds an owned, unconsumed purchase of a product, as if paid in an earlier run.
     */
    public static synchronized Purchase ownPurchase(String sku) {
        return newPurchase(sku, "GPA.0000-0000-0000-" + String.format(Locale.US, "%05d", ++counter), 1);
    }

    public static synchronized List<Purchase> ownedPurchases(String type) {
        List<Purchase> result = new ArrayList<>();
        for (Purchase purchase : owned) {
            JSONObject product = products.get(purchase.getSkus().get(0));
            if (product != null && type.equals(product.optString("type"))) {
                result.add(purchase);
            }
        }
        return result;
    }

    static synchronized List<SkuDetails> skuDetails(List<String> skus, String type) {
        List<SkuDetails> result = new ArrayList<>();
        for (String sku : skus) {
            JSONObject product = products.get(sku);
            if (product != null && product.optString("type").equals(type)) {
                try {
                    result.add(new SkuDetails(product.toString()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return result;
    }

    /** Ends a billing flow: the paid purchase if payNextPurchase() was called, else null (cancelled). */
    static synchronized Purchase completeFlow(SkuDetails skuDetails) {
        if (nextPaidOrderId == null || !products.containsKey(skuDetails.getSku())) {
            return null;
        }
        Purchase purchase = newPurchase(skuDetails.getSku(), nextPaidOrderId, nextPurchaseState);
        nextPaidOrderId = null;
        return purchase;
    }

    /** Consuming removes a paid purchase from the owned ones; a pending one cannot be consumed. */
    static synchronized boolean consume(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken) && purchase.getPurchaseState() == 1) {
                owned.remove(purchase);
                return true;
            }
        }
        return false;
    }

    /**
     * The store keeps no acknowledged state, so acknowledging only checks that the token is owned.
     */
    static synchronized boolean isOwned(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return true;
            }
        }
        return false;
    }

    private static Purchase newPurchase(String sku, String orderId, int state) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", orderId)
                    .put("productIds", new JSONArray().put(sku))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", state)
                    .put("purchaseToken", "token-" + orderId)
                    .put("developerPayload", "");
            // The signature is always empty, so a purchase made here cannot pass a check against
            // the app's Play public key, as a real purchase can.
            Purchase purchase = new Purchase(json.toString(), "");
            owned.add(purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
