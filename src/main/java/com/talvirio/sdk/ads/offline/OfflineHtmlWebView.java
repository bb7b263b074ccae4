/*
 * An embeddable WebView that renders an offline ad's HTML and turns clicks into a deep link,
 * analytics, or, when offline, a connect-network prompt. loadAdHtml wires an OfflineWebViewClient
 * whose click and impression callbacks log analytics and forward to the listener set with
 * setOfflineAdShowListener. It also sets a chrome client that logs the first time loading reaches
 * 100%. When the user picks connect in the prompt, pendingConnectResume is set. The host must then
 * call handleResume later so the ad's jump type opens once the network is back.
 */
package com.talvirio.sdk.ads.offline;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.talvirio.sdk.ads.web.AdWebListener;
import com.talvirio.sdk.ads.web.BaseWebView;
import com.talvirio.sdk.analytics.AnalyticsTracker;
import com.talvirio.sdk.core.ClickJumper;
import com.talvirio.sdk.log.SdkLog;
import com.talvirio.sdk.util.NetworkUtils;

public class OfflineHtmlWebView extends BaseWebView {

    private String placementId;

    private boolean showOnLoad = false;

    private AdWebListener offlineAdShowListener;

    private String adHtml;
    private String deepLink;
    private Context context;


    private OfflineWebViewClient webViewClient;

    /**
     * Makes the progress log record only once per view, even if onProgressChanged reports 100 more
     * than once.
     */
    private boolean progressDone = false;

    /**
     * Set only by the prompt's connect button and cleared by handleResume, so one connect click
     * leads to at most one jump.
     */
    private boolean pendingConnectResume = false;

    /**
     * Only stores configuration and applies settings. Nothing loads until loadAdHtml is called,
     * and context is kept for building the web client there.
     */
    public OfflineHtmlWebView(Context context, String placementId, String adHtml,String deepLink, boolean showOnLoad) {
        super(context);
        this.placementId = placementId;
        this.showOnLoad = showOnLoad;
        this.deepLink = deepLink;
        this.context = context;
        init();
    }

    private void disableScrollAndZoom() {
        this.setHorizontalScrollBarEnabled(false);
        this.setHorizontalScrollbarOverlay(false);
        this.setVerticalScrollBarEnabled(false);
        this.setVerticalScrollbarOverlay(false);
        this.getSettings().setSupportZoom(false);
    }

    private void applySettings() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setAppCacheEnabled(true);
        getSettings().setAppCachePath(getContext().getCacheDir().getAbsolutePath());
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);

        // 安全配置：禁止文件访问
        getSettings().setAllowFileAccess(false);
        getSettings().setAllowContentAccess(false);
        getSettings().setAllowFileAccessFromFileURLs(false);
        getSettings().setAllowUniversalAccessFromFileURLs(false);
        // The mixed content setter exists from Lollipop on, so older releases keep their default
        // mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }

    /**
     * applySettings turns zoom support on and disableScrollAndZoom then turns it off. This order
     * leaves zoom support false.
     */
    private void init() {
        applySettings();
        disableScrollAndZoom();
    }

    /**
     * Each call builds a fresh web client and chrome client and reloads the page. hasDeepLink is
     * fixed from deepLink at the time of this call. adHtml is kept for handleResume.
     */
    public void loadAdHtml(String adHtml) {
        this.adHtml = adHtml;
        boolean hasDeepLink = !TextUtils.isEmpty(deepLink);
        webViewClient = new OfflineWebViewClient(context,adHtml,placementId,hasDeepLink,new AdWebListener() {
            @Override
            public void onAdClick(String adInfo) {
                // Online, the click opens deepLink when present and logs the click with value 1.
                // Offline, it logs and shows the prompt instead. The host listener is told of the
                // click in both cases.
                if (NetworkUtils.isNetworkConnected(getContext())) {
                    if (hasDeepLink) {
                        ClickJumper.openDeepLink(getContext(), deepLink);
                    }
                    AnalyticsTracker.getInstance().logOfflineClick(placementId, 1);
                } else {
                    AnalyticsTracker.getInstance().logOfflineNetworkTip(placementId, "show");
                    NetworkTips.showNetworkTips(getContext(), new NetworkTips.NetworkTipsListener() {
                        @Override
                        public void onConnectClick() {
                            AnalyticsTracker.getInstance().logOfflineNetworkTip(placementId, "connect_click");
                            SdkLog.logSdk("[OfflineHtmlWebView] ,network tips Connect network click");
                            pendingConnectResume = true;
                        }

                        @Override
                        public void onContinueClick() {
                            AnalyticsTracker.getInstance().logOfflineNetworkTip(placementId, "continue");
                            SdkLog.logSdk("[OfflineHtmlWebView] ,network tips continue click");
                        }
                    });
                }
                if(offlineAdShowListener != null) {
                    offlineAdShowListener.onAdClick(placementId);
                }
                if(showOnLoad) {
                }
            }

            @Override
            public void onAdError(int errorCode, String message) {
            }

            @Override
            public void onAdImpression() {
                if(offlineAdShowListener != null) {
                    offlineAdShowListener.onAdImpression();
                }
                if(showOnLoad) {
                }
            }
        });

        this.setWebViewClient(webViewClient);
        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The first 100% logs connectivity as 1 or 0. progressDone then blocks any later
                // 100 from logging again.
                if (newProgress == 100 && !progressDone) {
                    progressDone = true;
                    //progress done
                    AnalyticsTracker.getInstance().logOfflineProgressFinish(placementId, NetworkUtils.isNetworkConnected(getContext()) ? 1 : 0);
                }
            }
        });
        // The HTML is loaded as inline UTF‑8 data, with no base URL and no history URL.
        loadDataWithBaseURL(null, adHtml, "text/html", "utf-8", null);
    }


    public void setOfflineAdShowListener(AdWebListener offlineAdShowListener) {
        this.offlineAdShowListener = offlineAdShowListener;
    }

    /**
     * Meant to be called from the host's resume. The pending flag is cleared first, so if the
     * network is still down the jump is dropped rather than retried on a later resume. When
     * connected, ClickJumper.openByJumpType receives the stored ad HTML.
     */
    public void handleResume(Context context, String placementId) {
        if (pendingConnectResume) {
            pendingConnectResume = false;
            Log.e("[OfflineHtmlWebView] ", "onResume deal");
            if (NetworkUtils.isNetworkConnected(context)) {
                ClickJumper.openByJumpType(context, this.adHtml);
            }
        }
    }

    /**
     * Replaces the id and reapplies settings. The click callbacks read the field and see the new
     * id, but an OfflineWebViewClient already built keeps the value it was constructed with.
     */
    public void setPlacementId(String placementId) {
        this.placementId = placementId;
        init();
    }
}
