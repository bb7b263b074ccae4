package com.talvirio.sdk.manager;

/**
 * Ad lifecycle events; onAdFailed carries a numeric code such as 132 and a message.
 */
public interface AdCallback {
    void onAdStart();

    void onAdFailed(int errorCode, String errorMsg);

    void onAdComplete();

    void onAdClick(String clickType);

    void onClose();

    void onImpression();

    /** The end card is shown after the video; only the VAST player screen has one. */
    default void onEndCardShow() {
    }
}
