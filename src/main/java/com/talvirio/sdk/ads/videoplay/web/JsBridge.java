/*
 * Receives calls from the ad page's JavaScript through @JavascriptInterface methods. Each method
 * logs and forwards its string argument to the VideoWebController singleton, which does the work.
 * The page drives the flow: it requests the config to start playback, then reports start, tracking
 * events and the final play result. WebView runs these methods on a background thread rather than
 * the main thread, so the controller methods receive calls from that thread.
 */
package com.talvirio.sdk.ads.videoplay.web;

import android.webkit.JavascriptInterface;

import com.talvirio.sdk.common.util.Logger;

public class JsBridge {
    @JavascriptInterface
    public void adClose(String params) {
        Logger.debug("JSInterface", "adClose");

        VideoWebController.getInstance().closeAdContainer();
    }

    @JavascriptInterface
    public void adEventReport(String jsonString) {
        Logger.debug("JSInterface", "adEventReport");

        VideoWebController.getInstance().reportEvent(jsonString);
    }

    @JavascriptInterface
    public void adOpenUrl(String url) {
        Logger.debug("JSInterface", "adOpenUrl");
        VideoWebController.getInstance().handleClick(url);
    }

    @JavascriptInterface
    public void adSkip(String params) {
        Logger.debug("JSInterface", "adSkip");
        VideoWebController.getInstance().skip();
    }

    @JavascriptInterface
    public void getConfig(String jsonString) {
        Logger.debug("JSInterface", "getConfig");
        VideoWebController.getInstance().playVideo(jsonString);
    }

    @JavascriptInterface
    public void onVideoPlayDone(String jsonStr) {
        Logger.debug("JSInterface", "onVideoPlayDone");
        VideoWebController.getInstance().handlePlayResult(jsonStr);
    }

    @JavascriptInterface
    public void onVideoPlayStart() {
        Logger.debug("JSInterface", "onVideoPlayDone");
        VideoWebController.getInstance().onPlayStart();
    }

    @JavascriptInterface
    public void saveFile(String url) {
        Logger.debug("JSInterface", "saveFile");
        VideoWebController.getInstance().saveFile(url);
    }
}
