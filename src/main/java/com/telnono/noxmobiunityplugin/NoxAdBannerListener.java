/*
 * The plugin reads these getters to place one banner, and calls the three on-methods to pass the
 * banner's impression, click and error back to the game.
 */
package com.telnono.noxmobiunityplugin;

/**
 * Implemented by the game for one banner: its placement id, where it goes (absolute x/y in
 * pixels, or a fixed position of BannerHandler plus x/y offsets in pixels) and its events.
 */
public interface NoxAdBannerListener {
    String getBannerID();

    int getPoX();

    int getPoY();

    int getFixedPos();

    int getOffsetX();

    int getOffsetY();

    void onAdImpression();

    void onAdClick();

    void onAdError(int errorCode, String errorMsg);
}
