/*
 * Callback contract through which HTML ad web views report an impression, a click with its URL,
 * and an error with a code and message.
 */
package com.talvirio.sdk.ads.web;

/**
 * Events of an HTML ad page (offline and DSP web views).
 */
public interface AdWebListener {
    void onAdImpression();

    void onAdClick(String url);

    void onAdError(int errorCode, String message);
}
