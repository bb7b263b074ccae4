/*
 * NativeClickListener and RewardedContext pass it to AppUtils.openAsync to learn whether the open
 * worked.
 */
package com.talvirio.sdk.core.listener;

/**
 * Outcome of opening an ad's link.
 */
public interface DeepLinkCallback {
    void openSuccess();

    void openFailed(int errorCode, String errorMessage);
}
