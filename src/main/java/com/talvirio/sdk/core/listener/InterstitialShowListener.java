/*
 * Reports click, close, impression and errors, with code and message, of an interstitial once it
 * is on screen.
 */
package com.talvirio.sdk.core.listener;

/**
 * Events of a shown interstitial.
 */
public interface InterstitialShowListener {
    void onInterstitialClick();

    void onInterstitialClose();

    void onInterstitialError(int errorCode, String errorMessage);

    void onInterstitialImpression();
}
