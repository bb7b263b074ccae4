/*
 * Drives offline ads through a cycle of request, keep and show. getOfflineAd asks the bid context
 * for an ad, and handleResponse keeps HTML ads at once but parses VAST ones (data type 2) first.
 * The show methods take the kept ad out and wire its impression to postImpression. The maps and
 * sets are shared by bid, parse, network and caller threads and are guarded by this object's lock,
 * while network calls and listener callbacks run outside it. Requests that failed offline and
 * trackers that could not be sent are queued, and the two reconnect methods drain those queues.
 */
package com.talvirio.sdk.ads.offline;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.talvirio.sdk.ads.banner.ui.NoxBannerView;
import com.talvirio.sdk.ads.web.AdWebListener;
import com.talvirio.sdk.agreement.vast.AdInfo2;
import com.talvirio.sdk.analytics.AnalyticsTracker;
import com.talvirio.sdk.base.context.AdBase;
import com.talvirio.sdk.core.bid.BidContext;
import com.talvirio.sdk.core.listener.BidCallback;
import com.talvirio.sdk.entity.OfflineAd;
import com.talvirio.sdk.entity.SDKBidResponseEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.export.listener.OnBannerShowListener;
import com.talvirio.sdk.export.listener.OnInterstitialShowListener;
import com.talvirio.sdk.log.SdkLog;
import com.talvirio.sdk.manager.AdCallback;
import com.talvirio.sdk.manager.AgreementManager;
import com.talvirio.sdk.manager.AgreementParseListener;
import com.talvirio.sdk.manager.ImageSize;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.util.DensityUtils;
import com.talvirio.sdk.util.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Keeps one offline ad per placement, as the ad server's offline bid response carries it (HTML
 * markup or VAST), to show when nothing else is ready, e.g. without network. isReady marks a
 * placement whose ad is kept, the show methods take the ad and clear the mark. Requests made
 * without network and impression trackers that could not be sent wait for the reconnect
 * (retryPendingRequests, postbackTracking).
 */
public class OfflineAdManager {

    public enum AdFormat {
        BANNER, NATIVE, INTERSTITIAL, REWARD
    }

    private static final String TAG = "[OfflineAdManager] ";

    private static OfflineAdManager instance;

    /**
     * At most one ad per placement: a newer kept ad replaces the old one, and takeAd removes it so
     * each ad is shown once.
     */
    private final Map<String, OfflineAd> offlineAds = new HashMap<>();
    /**
     * Set only by isReady and cleared by takeAd or markNotReady; the mark itself does not check
     * that an ad is still kept.
     */
    private final Map<String, Boolean> readyMarks = new HashMap<>();
    /**
     * Last format and size seen per placement, recorded even for skipped requests so that
     * retryPendingRequests can repeat them.
     */
    private final Map<String, AdFormat> formats = new HashMap<>();
    private final Map<String, AdSize> sizes = new HashMap<>();
    /**
     * Placements with a bid or VAST parse in flight; a second getOfflineAd for one of them returns
     * at once.
     */
    private final Set<String> requesting = new HashSet<>();
    /**
     * Keeps insertion order and holds no duplicates, so a placement queued twice is retried once,
     * in the order it was first queued.
     */
    private final Set<String> pendingRequests = new LinkedHashSet<>();
    /**
     * A list, so a url queued twice is sent twice.
     */
    private final List<String> pendingTrackings = new ArrayList<>();
    /**
     * Keyed by placement id, the same id that is sent in the interstitial intent.
     */
    private final Map<String, OnInterstitialShowListener> interstitialListeners = new HashMap<>();

    /**
     * Created on the first tracking call under this object's lock and reused.
     */
    private OkHttpClient trackingClient;

    public static synchronized OfflineAdManager getInstance() {
        if (instance == null) {
            instance = new OfflineAdManager();
        }
        return instance;
    }

    /**
     * Null until a main context is registered; callers then fail or queue.
     */
    private Context getContext() {
        AdBase mainContext = ContextRegistry.getMainContext();
        return mainContext == null ? null : mainContext.getContext();
    }

    /**
     * Requests an offline ad for the placement (one request at a time per placement). Without
     * network, or without a bid context yet, the request waits for retryPendingRequests.
     */
    public void getOfflineAd(AdFormat format, AdSize adSize, final String placementId) {
        if (TextUtils.isEmpty(placementId) || format == null) {
            return;
        }
        final Context context = getContext();
        BidContext bidContext = (BidContext) ContextRegistry.get("aiad_bid_context");
        synchronized (this) {
            // A null size keeps the size stored earlier, so a retry with no size still requests
            // the last known one.
            formats.put(placementId, format);
            if (adSize != null) {
                sizes.put(placementId, adSize);
            }
            if (requesting.contains(placementId)) {
                return;
            }
            // Without a context, a bid context or network the placement is queued but not marked
            // as requesting, so a later call may try it again.
            if (context == null || bidContext == null || !NetworkUtils.isNetworkConnected(context)) {
                SdkLog.logSdk(TAG + "pid:" + placementId + ",request pending, no network or context");
                pendingRequests.add(placementId);
                AnalyticsTracker.getInstance().logOfflineRequest(0, placementId, "pending", 0);
                return;
            }
            // Marked as requesting inside the lock, so a concurrent call for the same placement
            // stops at the check above.
            requesting.add(placementId);
            pendingRequests.remove(placementId);
        }
        AnalyticsTracker.getInstance().logOfflineRequest(-1, placementId, "", 1);
        // A random UUID with its dashes removed, which leaves 32 hex characters.
        String requestId = UUID.randomUUID().toString().replace("-", "");
        bidContext.requestBid(true, placementId, sizes.get(placementId), requestId, new BidCallback() {
            @Override
            public void onBidSuccess(SDKBidResponseEntity response) {
                handleResponse(context, placementId, response);
            }

            @Override
            public void onBidFailed(SDKBidResponseEntity response, int errorCode, String errorMessage) {
                // The code and message are joined without a separator, so 3 and "timeout" give
                // "3timeout".
                onRequestFailed(context, placementId, errorCode + errorMessage);
            }
        });
    }

    /**
     * Only the first ad of the response is used; an empty list or a null first ad counts as a
     * failure.
     */
    private void handleResponse(Context context, final String placementId, SDKBidResponseEntity response) {
        List<OfflineAd> ads = response == null ? null : response.getAdDatas();
        if (ads == null || ads.isEmpty() || ads.get(0) == null) {
            onRequestFailed(context, placementId, "no ad");
            return;
        }
        final OfflineAd ad = ads.get(0);
        ad.setRequestId(response.getRequestId());
        // Ads of any other type are kept as they are. Type 2 is parsed as VAST, sized to the
        // screen in pixels, and kept only once parsing succeeds.
        if (ad.getDataType() != 2) {
            keepAd(placementId, ad);
            return;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        AgreementManager.getInstance().loadAgreement(new ImageSize(metrics.widthPixels, metrics.heightPixels), ad.getAdData(), new AgreementParseListener() {
            @Override
            public void onParseStart() {
            }

            @Override
            public void onParseCancelled() {
                // Passing a null context means these failures are never queued as pending, even
                // when offline.
                onRequestFailed(null, placementId, "vast parse cancelled");
            }

            @Override
            public void onParseSuccess(AdInfo2 vastAd) {
                ad.setVastEntity(vastAd);
                keepAd(placementId, ad);
            }

            @Override
            public void onParseFailed() {
                onRequestFailed(null, placementId, "vast parse failed");
            }
        });
    }

    private void keepAd(String placementId, OfflineAd ad) {
        // Clearing the in-flight mark and storing the ad happen in one locked step, so a new
        // request can start only once the ad is in place.
        synchronized (this) {
            requesting.remove(placementId);
            offlineAds.put(placementId, ad);
        }
        SdkLog.logSdk(TAG + "pid:" + placementId + ",offline ad kept, type:" + ad.getDataType());
        AnalyticsTracker.getInstance().logOfflineRequest(1, placementId, "", 1);
    }

    private void onRequestFailed(Context context, String placementId, String reason) {
        // The placement goes back to the pending queue only when a context was given and the
        // device is offline now. A bid that fails while offline is therefore retried on reconnect,
        // but a failed VAST parse never is.
        boolean offline = context != null && !NetworkUtils.isNetworkConnected(context);
        synchronized (this) {
            requesting.remove(placementId);
            if (offline) {
                pendingRequests.add(placementId);
            }
        }
        SdkLog.logSdk(TAG + "pid:" + placementId + ",request failed:" + reason);
        // The last argument is 0 for a queued failure, otherwise 1.
        AnalyticsTracker.getInstance().logOfflineRequest(0, placementId, reason, offline ? 0 : 1);
    }

    /**
     * Whether an offline ad is kept for the placement; a kept ad also marks it ready.
     */
    public synchronized boolean isReady(String placementId) {
        // A positive answer sets the mark that isMarkedReady reports, so isReady has to be called
        // before isMarkedReady can be true.
        boolean ready = placementId != null && offlineAds.get(placementId) != null;
        if (ready) {
            readyMarks.put(placementId, true);
        }
        return ready;
    }

    public synchronized boolean isMarkedReady(String placementId) {
        return Boolean.TRUE.equals(readyMarks.get(placementId));
    }

    public synchronized void markNotReady(String placementId) {
        readyMarks.remove(placementId);
    }

    /**
     * Removes the ad and the mark together, so after any show the placement needs a new request.
     */
    private synchronized OfflineAd takeAd(String placementId) {
        readyMarks.remove(placementId);
        return offlineAds.remove(placementId);
    }

    public synchronized OnInterstitialShowListener getInterstitialListener(String placementId) {
        return interstitialListeners.get(placementId);
    }

    /**
     * Registers the listener OfflineInterstitialShowActivity reports the placement's events to.
     */
    public synchronized void putInterstitialListener(String placementId, OnInterstitialShowListener listener) {
        interstitialListeners.put(placementId, listener);
    }

    /**
     * Shows the kept ad full screen: HTML in OfflineInterstitialShowActivity, VAST in the VAST
     * player. Its impression trackers are posted on the impression.
     */
    public void showInterstitialAd(final String placementId, final OnInterstitialShowListener listener) {
        // The ad is taken before the context is checked, so it is gone even when this show fails.
        final OfflineAd ad = takeAd(placementId);
        Context context = getContext();
        if (ad == null || context == null) {
            if (listener != null) {
                listener.onInterstitialError(-1, "no offline ad");
            }
            return;
        }
        AnalyticsTracker.getInstance().logOfflineShowStart(placementId);
        // Wraps the caller's listener so trackers are posted on the impression and errors are
        // logged before forwarding; the VAST and HTML paths both report through it.
        final OnInterstitialShowListener showListener = new OnInterstitialShowListener() {
            @Override
            public void onInterstitialImpression() {
                postImpression(ad);
                if (listener != null) {
                    listener.onInterstitialImpression();
                }
            }

            @Override
            public void onInterstitialClick() {
                if (listener != null) {
                    listener.onInterstitialClick();
                }
            }

            @Override
            public void onInterstitialClose() {
                if (listener != null) {
                    listener.onInterstitialClose();
                }
            }

            @Override
            public void onInterstitialError(int errorCode, String errorMessage) {
                AnalyticsTracker.getInstance().logOfflineShowError(placementId, errorCode + errorMessage);
                if (listener != null) {
                    listener.onInterstitialError(errorCode, errorMessage);
                }
            }
        };
        if (ad.getDataType() == 2) {
            showVast(context, ad, showListener);
            return;
        }
        // Registered before the activity starts, under the placement id that is also sent as an
        // extra.
        putInterstitialListener(placementId, showListener);
        Intent intent = new Intent(context, OfflineInterstitialShowActivity.class);
        // Needed to start an activity from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ad_html", ad.getAdData());
        intent.putExtra("ad_deep_link", ad.getDeeplink());
        intent.putExtra("placementId", placementId);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // A failed start reports through the wrapper, so it is logged too.
            showListener.onInterstitialError(-1, "start activity failed");
        }
    }

    private void showVast(Context context, OfflineAd ad, final OnInterstitialShowListener listener) {
        // A VAST ad without a parse result fails at once; start and complete events are ignored.
        if (ad.getVastEntity() == null) {
            listener.onInterstitialError(-1, "ad data null");
            return;
        }
        AgreementManager.getInstance().openAd(context, ad.getVastEntity(), new AdCallback() {
            @Override
            public void onAdStart() {
            }

            @Override
            public void onAdFailed(int errorCode, String errorMsg) {
                listener.onInterstitialError(errorCode, errorMsg);
            }

            @Override
            public void onAdComplete() {
            }

            @Override
            public void onAdClick(String clickType) {
                listener.onInterstitialClick();
            }

            @Override
            public void onClose() {
                listener.onInterstitialClose();
            }

            @Override
            public void onImpression() {
                listener.onInterstitialImpression();
            }
        });
    }

    /**
     * Shows the kept HTML ad in the banner view, as its first child, sized as requested.
     */
    public void showBannerAd(String placementId, NoxBannerView bannerView, final OnBannerShowListener listener) {
        final OfflineAd ad = takeAd(placementId);
        // The ad is taken first, so a VAST ad rejected here is also removed.
        if (ad == null || ad.getDataType() == 2) {
            if (listener != null) {
                listener.onBannerError(-1, ad == null ? "no offline ad" : "vast banner not supported");
            }
            return;
        }
        Context context = bannerView.getContext();
        OfflineHtmlWebView webView = new OfflineHtmlWebView(context, placementId, ad.getAdData(), ad.getDeeplink(), true);
        webView.setOfflineAdShowListener(new AdWebListener() {
            @Override
            public void onAdImpression() {
                postImpression(ad);
                if (listener != null) {
                    listener.onBannerImpression();
                }
            }

            @Override
            public void onAdClick(String url) {
                if (listener != null) {
                    listener.onBannerClick();
                }
            }

            @Override
            public void onAdError(int errorCode, String message) {
                if (listener != null) {
                    listener.onBannerError(errorCode, message);
                }
            }
        });
        AdSize adSize;
        synchronized (this) {
            adSize = sizes.get(placementId);
        }
        placeInBanner(bannerView, webView, adSize);
        webView.loadAdHtml(ad.getAdData());
        AnalyticsTracker.getInstance().logOfflineWebShow(placementId);
    }

    /**
     * Puts the ad view in the banner view as its only child, centred, sized as adSize (dp), else
     * full width and its own height.
     */
    public static void placeInBanner(NoxBannerView bannerView, View adView, AdSize adSize) {
        Context context = bannerView.getContext();
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // A null or empty size falls back to full width and the content's own height; otherwise
        // both dp values are converted to pixels.
        if (adSize != null && !adSize.isEmpty()) {
            width = (int) DensityUtils.dpToPx(context, adSize.getWidth());
            height = (int) DensityUtils.dpToPx(context, adSize.getHeight());
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Earlier content, such as a previous ad, is dropped here.
        bannerView.removeAllViews();
        bannerView.addView(adView, params);
    }

    /**
     * Sends the ad's impression trackers; one that cannot be sent now waits for postbackTracking.
     */
    public void postImpression(OfflineAd ad) {
        // No ad or no tracker list sends nothing, and empty urls are skipped.
        if (ad == null || ad.getImpTrackers() == null) {
            return;
        }
        for (String url : ad.getImpTrackers()) {
            if (!TextUtils.isEmpty(url)) {
                track(url);
            }
        }
    }

    private void track(final String url) {
        Context context = getContext();
        // When offline, urls are queued without a request; with no context at all, the send is
        // still tried.
        if (context != null && !NetworkUtils.isNetworkConnected(context)) {
            synchronized (this) {
                pendingTrackings.add(url);
            }
            return;
        }
        Request request;
        try {
            request = new Request.Builder().url(url).get().build();
        } catch (IllegalArgumentException e) {
            SdkLog.logSdk(TAG + "bad tracking url:" + url);
            return;
        }
        OkHttpClient client;
        synchronized (this) {
            if (trackingClient == null) {
                trackingClient = new OkHttpClient();
            }
            client = trackingClient;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure queues the url again; any response received counts as sent,
                // whatever its status code.
                synchronized (OfflineAdManager.this) {
                    pendingTrackings.add(url);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                SdkLog.logSdk(TAG + "tracking " + url + " -> " + response.code());
                response.close();
            }
        });
    }

    /**
     * Sends the trackers that waited for the network.
     */
    public void postbackTracking() {
        List<String> urls;
        // The queue is copied and cleared under the lock, then sent outside it, so urls that fail
        // again are queued for the next call instead of looping in this one.
        synchronized (this) {
            urls = new ArrayList<>(pendingTrackings);
            pendingTrackings.clear();
        }
        for (String url : urls) {
            track(url);
        }
    }

    /**
     * Repeats the offline ad requests that were made without network.
     */
    public void retryPendingRequests() {
        List<String> placementIds;
        synchronized (this) {
            // Uses the same snapshot pattern, and getOfflineAd queues a placement again if it is
            // still offline. Its format is always recorded, because getOfflineAd stores it before
            // any queueing.
            placementIds = new ArrayList<>(pendingRequests);
            pendingRequests.clear();
        }
        for (String placementId : placementIds) {
            AdFormat format;
            AdSize size;
            synchronized (this) {
                format = formats.get(placementId);
                size = sizes.get(placementId);
            }
            getOfflineAd(format, size, placementId);
        }
    }
}
