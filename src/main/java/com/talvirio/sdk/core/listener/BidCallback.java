/*
 * Two-way bid result; the failure path still carries the response entity along with its error code
 * and message.
 */
package com.talvirio.sdk.core.listener;

import com.talvirio.sdk.entity.SDKBidResponseEntity;

/**
 * Outcome of a bid request.
 */
public interface BidCallback {
    void onBidSuccess(SDKBidResponseEntity response);

    void onBidFailed(SDKBidResponseEntity response, int errorCode, String errorMessage);
}
