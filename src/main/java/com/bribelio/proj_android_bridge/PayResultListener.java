/*
 * Mirrors OnPayResultListener in plain types, and onPayFailed carries the same four values, so the
 * C# side needs no SDK classes.
 */
package com.bribelio.proj_android_bridge;

/**
 * Pay callbacks for Unity's C# side; a success comes as JSON {placementId, orderNum, productId,
 * productName, developerExtra}.
 */
public interface PayResultListener {
    void onPaySuccess(String json);

    void onPayFailed(String placementId, String developerExtra, int code, String msg);
}
