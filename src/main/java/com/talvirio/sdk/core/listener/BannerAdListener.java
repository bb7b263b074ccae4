/*
 * Callbacks split between loading (an error or the loaded BannerAd) and the click and impression
 * events of that banner.
 */
package com.talvirio.sdk.core.listener;

import com.talvirio.sdk.core.ad.BannerAd;

/**
 * Banner load outcome and the events of a loaded banner.
 */
public interface BannerAdListener {
    void onAdError(int errorCode, String errorMessage);

    void onAdLoaded(BannerAd bannerAd);

    void onAdClick();

    void onAdImpression();
}
