/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, 4.x API): BillingClient. It
 * connects at once, answers from the PlayStoreStandIn store and, like the real client, calls its
 * listeners back on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;

public class BillingClient {
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing, and build does not require it, unlike the 4.x library, whose build throws
         * unless pending purchases were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == 0 ? "" : code == -1 ? "Service disconnected" : "Error " + code);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always succeeds without binding a service and never calls onBillingServiceDisconnected.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(result(0)));
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Ignores the feature and answers OK whenever connected, where the library can answer
     * FEATURE_NOT_SUPPORTED.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(ready ? 0 : -1);
    }

    /** The flow ends as cancelled (code 1) unless the store has a paid purchase to give. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(-1);
        }
        // No purchase screen appears; the activity and any subscription update params are ignored.
        Purchase purchase = PlayStoreStandIn.completeFlow(params.getSkuDetails());
        mainHandler.post(() -> {
            if (purchase != null) {
                purchasesUpdatedListener.onPurchasesUpdated(result(0), new ArrayList<>(Collections.singletonList(purchase)));
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(1, "User canceled"), null);
            }
        });
        return result(0);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onSkuDetailsResponse(result(-1), null));
            return;
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(result(0),
                PlayStoreStandIn.skuDetails(params.getSkusList(), params.getSkuType())));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onQueryPurchasesResponse(result(-1), new ArrayList<>()));
            return;
        }
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result(0), PlayStoreStandIn.ownedPurchases(skuType)));
    }

    /** Consuming an owned purchase removes it; anything else answers ITEM_NOT_OWNED (8). */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onConsumeResponse(result(-1), params.getPurchaseToken()));
            return;
        }
        boolean consumed = PlayStoreStandIn.consume(params.getPurchaseToken());
        mainHandler.post(() -> listener.onConsumeResponse(result(consumed ? 0 : 8), params.getPurchaseToken()));
    }

    /**
     * Only checks that the token is owned; nothing is marked acknowledged.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = !ready ? -1 : PlayStoreStandIn.isOwned(params.getPurchaseToken()) ? 0 : 8;
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result(code)));
    }
}
