/*
 * Host-implemented listener for interstitial display events; errors arrive as a numeric code with
 * a message.
 */
package com.talvirio.sdk.export.listener;

/**
 * Events of a shown interstitial.
 */
public interface OnInterstitialShowListener {
    void onInterstitialImpression();

    void onInterstitialClick();

    void onInterstitialClose();

    void onInterstitialError(int errorCode, String errorMessage);
}
