/*
 * Load result that carries an AdInfo2 on success rather than a full ad object; failures give code
 * and message.
 */
package com.talvirio.sdk.core.listener;

import com.talvirio.sdk.core.model.AdInfo2;

/**
 * Outcome of VideoAdController.loadRewardedAd.
 */
public interface RewardedLoadCallback {
    void onLoadFailed(int errorCode, String errorMessage);

    void onLoadSuccess(AdInfo2 adInfo);
}
