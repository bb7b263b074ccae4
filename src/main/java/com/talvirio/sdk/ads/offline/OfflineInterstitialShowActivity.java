/*
 * A full-screen activity that shows an offline interstitial from HTML passed in its launch Intent.
 * It reports events to the OnInterstitialShowListener that OfflineAdManager returns for the
 * placement. onCreate reads the extras, sets up the close button and the WebView, exposes this
 * activity to page script as "wv", and loads the HTML. Clicks, impressions and a single close
 * event are logged and posted to the listener on the main thread. Offline clicks show the network
 * prompt, and a connect choice sets waitingForNetwork, which onResume turns into a jump once the
 * device is connected.
 */
package com.talvirio.sdk.ads.offline;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.talvirio.sdk.R;
import com.talvirio.sdk.analytics.AnalyticsTracker;
import com.talvirio.sdk.core.ClickJumper;
import com.talvirio.sdk.export.listener.OnInterstitialShowListener;
import com.talvirio.sdk.ads.web.AdWebListener;
import com.talvirio.sdk.log.SdkLog;
import com.talvirio.sdk.util.NetworkUtils;

public class OfflineInterstitialShowActivity extends Activity {

    private String placementId;
    private String adHtml;

    private ImageView closeButton;

    private OfflineAdWebView webView;
    private String deepLink;

    /**
     * Every listener callback is posted through this handler, so callbacks run on the main thread
     * even when triggered from the JavaScript bridge thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Checked and set inside synchronized notifyClose, so the close log and callback fire at most
     * once across the button, script and onDestroy paths.
     */
    private boolean closeNotified = false;
    /**
     * Set by the prompt's connect button. It is cleared only by an onResume that finds the network
     * connected, so it stays set across resumes while the device is offline.
     */
    private boolean waitingForNetwork = false;

    /**
     * hasDeepLink is taken from deepLink when the client is created. This method must therefore
     * run after onCreate has read the extras.
     */
    private WebViewClient createWebViewClient() {
        boolean hasDeepLink = !TextUtils.isEmpty(deepLink);
        return new OfflineWebViewClient(this,adHtml,placementId,hasDeepLink,new AdWebListener() {
            @Override
            public void onAdClick(String adInfo) {
                // The click is reported before the network check, so it counts even when the
                // prompt is shown instead of a jump.
                notifyInterstitialClick(placementId);
                if (NetworkUtils.isNetworkConnected(OfflineInterstitialShowActivity.this)) {
                    if (hasDeepLink) {
                        ClickJumper.openDeepLink(OfflineInterstitialShowActivity.this, deepLink);
                    }
                    return;
                }
                AnalyticsTracker.getInstance().logOfflineNetworkTip(placementId, "show");
                NetworkTips.showNetworkTips(OfflineInterstitialShowActivity.this, new NetworkTips.NetworkTipsListener() {
                    @Override
                    public void onConnectClick() {
                        AnalyticsTracker.getInstance().logOfflineNetworkTip(placementId, "connect_click");
                        SdkLog.logSdk("OfflineInterstitialShowActivity,network tips Connect network click");
                        waitingForNetwork = true;
                    }

                    @Override
                    public void onContinueClick() {
                        AnalyticsTracker.getInstance().logOfflineNetworkTip(placementId, "continue");
                        SdkLog.logSdk("OfflineInterstitialShowActivity,network tips continue click");
                    }
                });
            }

            @Override
            public void onAdError(int errorCode, String message) {
                AnalyticsTracker.getInstance().logOfflineShowError(placementId, "web error:" + errorCode + ",message:" + message);
            }

            @Override
            public void onAdImpression() {
                notifyImpression(placementId);
            }
        });
    }

    private void notifyInterstitialClick(final String placementId) {
        AnalyticsTracker.getInstance().logOfflineInnerClick(placementId);
        final OnInterstitialShowListener listener = OfflineAdManager.getInstance().getInterstitialListener(placementId);
        if(listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInterstitialClick();
                }
            });
        }
    }

    private void initViews() {
        webView = findViewById(R.id.offline_ad_web_view);
        closeButton = findViewById(R.id.offline_close_button);

        // A non-empty jump type parsed from the HTML marks an action ad, which hides the close
        // button. Otherwise the button is shown.
        boolean isActionAd = !TextUtils.isEmpty(ClickJumper.parseJumpType(adHtml));
        if (isActionAd && closeButton != null) {
            closeButton.setVisibility(View.GONE);
        } else {
            closeButton.setVisibility(View.VISIBLE);
        }


        // finish() comes first and notifyClose reports the close. The later notifyClose call from
        // onDestroy is then ignored through closeNotified.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                notifyClose(placementId);
            }
        });
    }


    /**
     * Synchronized because closeActivity arrives on the JavaScript bridge thread while the button
     * and onDestroy run on the main thread. The flag check and set therefore happen as one step.
     */
    private synchronized void notifyClose(final String placementId) {
        if(closeNotified) {
            return;
        }
        closeNotified = true;
        AnalyticsTracker.getInstance().logOfflineClose(placementId);
        final OnInterstitialShowListener listener = OfflineAdManager.getInstance().getInterstitialListener(placementId);
        if(listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInterstitialClose();
                }
            });
        }
    }

    /**
     * Logs and posts onInterstitialImpression on every impression the web client reports. Unlike
     * close, it has no once-only guard.
     */
    private void notifyImpression(final String placementId) {
        AnalyticsTracker.getInstance().logOfflineInnerShow(placementId);
        final OnInterstitialShowListener listener = OfflineAdManager.getInstance().getInterstitialListener(placementId);
        SdkLog.logSdk("OfflineInterstitialShowActivityimpCallback pid:"+placementId+",listener:"+listener);
        if(listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInterstitialImpression();
                }
            });
        }
    }

    /**
     * Page script calls this as wv.closeActivity() on a bridge thread. notifyClose posts the
     * listener callback to the main thread.
     */
    @JavascriptInterface
    public void closeActivity() {
        finish();
        notifyClose(placementId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_offline_interstitial_show);


        // Missing extras leave these fields null, and a null placementId is passed on to analytics
        // and the listener lookup as it is.
        Intent intent = getIntent();
        this.adHtml = intent.getStringExtra("ad_html");
        this.deepLink = intent.getStringExtra("ad_deep_link");
        this.placementId = intent.getStringExtra("placementId");

        // initViews reads adHtml to decide whether the close button is visible, so it must run
        // after the extras are read.
        initViews();

        AnalyticsTracker.getInstance().logOfflineShowCreate(placementId);
        SdkLog.logSdk("OfflineInterstitialShowActivityfill view set show listener pid:"+placementId);
        WebViewClient client = createWebViewClient();
        webView.setWebViewClient(client);

        webView.setHorizontalScrollBarEnabled(false);
        webView.setHorizontalScrollbarOverlay(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setVerticalScrollbarOverlay(false);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(true);

        // 安全配置：禁止文件访问
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webSettings.setAppCachePath(webView.getContext().getCacheDir().getAbsolutePath());
        // The bridge is added before the page loads, so the page's script can reach
        // wv.closeActivity() from its first run.
        webView.addJavascriptInterface(this, "wv");
        webView.loadDataWithBaseURL(null, adHtml, "text/html", "utf-8", null);

        // Set after loading has started. Unlike the embedded view, this client logs 100% progress
        // every time it is reported, not just once.
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress == 100) {
                    AnalyticsTracker.getInstance().logOfflineProgressFinish(placementId, NetworkUtils.isNetworkConnected(OfflineInterstitialShowActivity.this) ? 1 : 0);
                }
            }
        });
    }


    /**
     * Restores setDismissable(true) and logs the destroy under both bidding and offline events. It
     * reports close if no earlier path did, then detaches both clients before destroying the
     * WebView so web callbacks stop reaching this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        OfflineAdSession.getInstance().setDismissable(true);
        AnalyticsTracker.getInstance().logBiddingShowDestroy(placementId, "offline");
        AnalyticsTracker.getInstance().logOfflineShowDestroy(placementId);
        notifyClose(placementId);
        if (webView != null) {
            webView.stopLoading();

            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is not passed to super, so this key event does not trigger the default close. The
        // ad then ends only through the close button or script.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When a connect click is pending and the network is now up, the flag is cleared and the
        // ad's jump type opens once. While the device stays offline, the flag waits for a later
        // resume.
        if (waitingForNetwork && NetworkUtils.isNetworkConnected(this)) {
            waitingForNetwork = false;
            ClickJumper.openByJumpType(this, adHtml);
        }
    }



}
