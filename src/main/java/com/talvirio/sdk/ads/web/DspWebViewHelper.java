/*
 * Wraps DspHtmlWebView creation so that any exception or error thrown while building the WebView
 * is logged and turned into null, which every caller must check for.
 */
package com.talvirio.sdk.ads.web;

import android.content.Context;

import com.talvirio.sdk.log.SdkLog;

/**
 * Creates DSP web views; a device without a usable WebView gives null.
 */
public class DspWebViewHelper {

    public static DspHtmlWebView create(Context context, String placementId, String requestId, String deepLink, boolean scrollable, String scene) {
        try {
            return new DspHtmlWebView(context, placementId, requestId, deepLink, scrollable, scene);
        } catch (Exception | Error e) {
            SdkLog.logSdk("[DspWebViewHelper] create web view failed:" + e);
            return null;
        }
    }
}
