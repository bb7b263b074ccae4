/*
 * Host-implemented banner listener; errors arrive as a code plus a message.
 */
package com.talvirio.sdk.export.listener;

/**
 * Events of a shown banner.
 */
public interface OnBannerShowListener {
    void onBannerClick();

    void onBannerError(int errorCode, String errorMessage);

    void onBannerImpression();
}
