/*
 * Renders DSP bid markup in a script-enabled WebView and turns page events into listener calls.
 * The constructor fixes the placement, request, deep link and scene and applies the settings.
 * loadHtml then installs an OfflineWebViewClient whose callback logs impressions, decides how a
 * click opens, and forwards every event to the listener given to setOfflineAdShowListener. That
 * listener is read only when an event arrives, so it must be set before loadHtml or the first
 * impression is dropped.
 */
package com.talvirio.sdk.ads.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.talvirio.sdk.ads.offline.NetworkTips;
import com.talvirio.sdk.ads.offline.OfflineWebViewClient;
import com.talvirio.sdk.core.ClickJumper;
import com.talvirio.sdk.log.SdkLog;
import com.talvirio.sdk.util.NetworkUtils;

/**
 * Web view of a DSP HTML banner: loads the bid's markup and relays impression, click and error to
 * the listener. A click opens the deep link when the bid has one, else the markup's click url.
 */
public class DspHtmlWebView extends BaseWebView {

    private final String placementId;
    private final String requestId;
    private final String deepLink;
    private final String scene;
    private AdWebListener showListener;

    @SuppressLint("SetJavaScriptEnabled")
    public DspHtmlWebView(Context context, String placementId, String requestId, String deepLink, boolean scrollable, String scene) {
        super(context);
        this.placementId = placementId;
        this.requestId = requestId;
        this.deepLink = deepLink;
        this.scene = scene;
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // File and content access are turned off, so the page cannot read local files or content
        // providers through URLs.
        getSettings().setAllowFileAccess(false);
        getSettings().setAllowContentAccess(false);
        // scrollable only toggles the scroll bars.
        setHorizontalScrollBarEnabled(scrollable);
        setVerticalScrollBarEnabled(scrollable);
    }

    public void setOfflineAdShowListener(AdWebListener listener) {
        this.showListener = listener;
    }

    /**
     * @param offline the markup came with an offline ad: a click without network shows the
     *                network tips instead of opening anything
     */
    public void loadHtml(final boolean offline, String html) {
        // An empty or null deep link counts as none.
        final boolean hasDeepLink = !TextUtils.isEmpty(deepLink);
        setWebViewClient(new OfflineWebViewClient(getContext(), html, placementId, hasDeepLink, new AdWebListener() {
            @Override
            public void onAdImpression() {
                SdkLog.logSdk("[DspHtmlWebView] " + scene + " pid:" + placementId + ",request:" + requestId + ",impression");
                if (showListener != null) {
                    showListener.onAdImpression();
                }
            }

            @Override
            public void onAdClick(String url) {
                // With network, only a deep link is opened here; without one, nothing opens in
                // this callback and the URL is just reported. Without network, an offline ad shows
                // the network tips and any other ad opens nothing.
                if (NetworkUtils.isNetworkConnected(getContext())) {
                    if (hasDeepLink) {
                        ClickJumper.openDeepLink(getContext(), deepLink);
                    }
                } else if (offline) {
                    NetworkTips.showNetworkTips(getContext(), null);
                }
                if (showListener != null) {
                    // The listener always gets the click, with the deep link in place of the
                    // page's URL when there is one.
                    showListener.onAdClick(hasDeepLink ? deepLink : url);
                }
            }

            @Override
            public void onAdError(int errorCode, String message) {
                if (showListener != null) {
                    showListener.onAdError(errorCode, message);
                }
            }
        }));
        // The markup loads as data with no base URL, so relative links in it have no origin to
        // resolve against.
        loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
}
