package com.talvirio.sdk.ads.openads.callback;

/**
 * AppOpenHelper.showLoadedAd relays each event to per-placement and global listeners.
 */
public interface OpenAdEventCallback {
    void onAdShowError(int errorCode, String errorMessage);
    void onAdImpression();
    void onAdClosed();
    void onAdClicked();
}
