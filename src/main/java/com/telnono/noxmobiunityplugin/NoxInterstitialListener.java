/*
 * The callbacks come in two phases: a load ends in success with the ad or in failure with a code,
 * and then a show reports impression, click, close or error.
 */
package com.telnono.noxmobiunityplugin;

import com.talvirio.sdk.export.entity.AiadInterstitial;

/**
 * Implemented by the game: load result and show events of an interstitial.
 */
public interface NoxInterstitialListener {
    void onInterstitialLoadSuccess(AiadInterstitial aiadInterstitial);

    void onInterstitialLoadFailed(int errorCode, String errorMsg);

    void onInterstitialImpression();

    void onInterstitialClick();

    void onInterstitialClose();

    void onInterstitialError(int errorCode, String errorMessage);
}
