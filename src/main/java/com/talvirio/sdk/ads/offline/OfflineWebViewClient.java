/*
 * Turns WebView page events into ad events for one placement. Two one-shot flags make the
 * impression and the error each reach the listener at most once, and a failure before the page
 * finishes suppresses the impression.
 */
package com.talvirio.sdk.ads.offline;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvirio.sdk.ads.web.AdWebListener;
import com.talvirio.sdk.core.ClickJumper;
import com.talvirio.sdk.log.SdkLog;
import com.talvirio.sdk.util.NetworkUtils;

/**
 * Client of an offline HTML ad page: the first finished load is the impression, the first failed
 * main-frame load the error, and a link the page opens is the click. Online and without a deep
 * link, the click opens the ad's click url (meta tags of the HTML, see ClickJumper); with a deep
 * link or offline the host handles the click.
 */
public class OfflineWebViewClient extends WebViewClient {

    private final Context context;
    private final String adHtml;
    private final String placementId;
    private final boolean hasDeepLink;
    private final AdWebListener listener;

    /**
     * Never reset, so one client instance serves a single ad load.
     */
    private boolean impressed = false;
    private boolean hasError = false;

    public OfflineWebViewClient(Context context, String adHtml, String placementId, boolean hasDeepLink, AdWebListener listener) {
        this.context = context;
        this.adHtml = adHtml;
        this.placementId = placementId;
        this.hasDeepLink = hasDeepLink;
        this.listener = listener;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // onPageFinished also fires after a failed load; the hasError check keeps a failed page
        // from counting as an impression.
        if (!impressed && !hasError) {
            impressed = true;
            SdkLog.logSdk("[OfflineWebViewClient] pid:" + placementId + ",impression");
            if (listener != null) {
                listener.onAdImpression();
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Failures of images, scripts and other subresources are ignored; only a failure of the
        // main document is the ad error. This overload is only called on API 23 and above.
        if (hasError || !request.isForMainFrame()) {
            return;
        }
        hasError = true;
        if (listener != null) {
            listener.onAdError(error.getErrorCode(), String.valueOf(error.getDescription()));
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Only urls starting with http (which includes https) or market count as clicks; any other
        // scheme returns false and the WebView loads it itself.
        if (TextUtils.isEmpty(url) || !(url.startsWith("http") || url.startsWith("market"))) {
            return false;
        }
        SdkLog.logSdk("[OfflineWebViewClient] pid:" + placementId + ",click url:" + url);
        if (!hasDeepLink && NetworkUtils.isNetworkConnected(context)) {
            ClickJumper.openByJumpType(context, adHtml);
        }
        if (listener != null) {
            listener.onAdClick(url);
        }
        // Returning true keeps the WebView on the ad page for every handled click.
        return true;
    }
}
