/*
 * Two-outcome callback: a failure with a code and a message, or a success carrying the loaded
 * AdInfo2.
 */
package com.talvirio.sdk.core.callback;

import com.talvirio.sdk.core.model.AdInfo2;

/**
 * Outcome of the rewarded context's loadAd.
 */
public interface LoadListener {
    void onLoadFailed(int errorCode, String errorMessage);

    void onLoadSuccess(AdInfo2 adInfo);
}
