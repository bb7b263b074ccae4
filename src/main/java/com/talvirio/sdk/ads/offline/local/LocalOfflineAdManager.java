/*
 * Serves HTML ads bundled in the app's assets as last-resort interstitials and banners. Both show
 * paths read the markup through getLocalHtml and report an error to the caller's listener at once
 * when it returns null. Otherwise the caller's listener is wrapped, so each impression, click and
 * close is first logged to AnalyticsTracker as a local offline event. An interstitial goes to
 * OfflineInterstitialShowActivity through intent extras, with the wrapped listener parked in
 * OfflineAdManager under the placement id. A banner gets a new OfflineHtmlWebView, and a weak
 * reference to it is kept so onVisible can resume it later.
 */
package com.talvirio.sdk.ads.offline.local;

import android.content.Context;
import android.content.Intent;

import com.talvirio.sdk.ads.banner.ui.NoxBannerView;
import com.talvirio.sdk.ads.offline.OfflineAdManager;
import com.talvirio.sdk.ads.offline.OfflineHtmlWebView;
import com.talvirio.sdk.ads.offline.OfflineInterstitialShowActivity;
import com.talvirio.sdk.ads.web.AdWebListener;
import com.talvirio.sdk.analytics.AnalyticsTracker;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.export.listener.OnBannerShowListener;
import com.talvirio.sdk.export.listener.OnInterstitialShowListener;
import com.talvirio.sdk.log.SdkLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * The last offline fallback: HTML ads the app ships in its assets, one per local placement id
 * ("telnono_offline/&lt;pid&gt;.html"), shown when neither an online nor a server offline ad is ready.
 */
public class LocalOfflineAdManager {

    private static final String ASSET_DIR = "telnono_offline/";

    /**
     * Created lazily, and getInstance is synchronized, so two threads cannot each create a
     * manager.
     */
    private static LocalOfflineAdManager instance;

    /**
     * Holds the latest banner web view for each placement id, and a new banner for the same id
     * replaces the entry. Weak references let a view that has left the screen be
     * garbage-collected, after which onVisible does nothing for that id. Guarded by this.
     */
    private final Map<String, WeakReference<OfflineHtmlWebView>> bannerViews = new HashMap<>();

    public static synchronized LocalOfflineAdManager getInstance() {
        if (instance == null) {
            instance = new LocalOfflineAdManager();
        }
        return instance;
    }

    /**
     * The local ad's markup, or null when the app ships none for the placement.
     */
    public String getLocalHtml(Context context, String placementId) {
        // The path is the directory plus the id plus ".html", so pid "home" reads
        // "telnono_offline/home.html". Try-with-resources closes the stream on both the success
        // and the failure path.
        try (InputStream in = context.getAssets().open(ASSET_DIR + placementId + ".html")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 4 KB chunks until read returns -1, because one read may return only part
            // of the asset.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The bytes are decoded as UTF-8 only after the whole file is read, so a multi-byte
            // character split across two chunks stays intact.
            return out.toString("UTF-8");
        } catch (Exception e) {
            SdkLog.logSdk("[LocalOffline] no local ad for pid:" + placementId);
            return null;
        }
    }

    /**
     * Shows the local ad full screen in the offline interstitial screen.
     */
    public void showAd(Context context, final String placementId, final OnInterstitialShowListener listener) {
        // A null context skips the asset read and is reported as the same no-ad error.
        String html = context == null ? null : getLocalHtml(context, placementId);
        if (html == null) {
            if (listener != null) {
                listener.onInterstitialError(-1, "no local offline ad");
            }
            return;
        }
        // The listener is registered under the placement id before startActivity, so it is already
        // in place when the screen reports its first event.
        OfflineAdManager.getInstance().putInterstitialListener(placementId, new OnInterstitialShowListener() {
            @Override
            public void onInterstitialImpression() {
                AnalyticsTracker.getInstance().logOfflineLocalShow(placementId, "interstitial");
                if (listener != null) {
                    listener.onInterstitialImpression();
                }
            }

            @Override
            public void onInterstitialClick() {
                AnalyticsTracker.getInstance().logOfflineLocalClick(placementId, "interstitial");
                if (listener != null) {
                    listener.onInterstitialClick();
                }
            }

            @Override
            public void onInterstitialClose() {
                AnalyticsTracker.getInstance().logOfflineLocalClose(placementId, "interstitial");
                if (listener != null) {
                    listener.onInterstitialClose();
                }
            }

            // Errors are passed on without an analytics event, unlike impression, click and close.
            @Override
            public void onInterstitialError(int errorCode, String errorMessage) {
                if (listener != null) {
                    listener.onInterstitialError(errorCode, errorMessage);
                }
            }
        });
        Intent intent = new Intent(context, OfflineInterstitialShowActivity.class);
        // NEW_TASK lets startActivity work from a non-Activity context, such as the application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The whole markup travels in the intent extras, so the activity does not read the asset
        // again.
        intent.putExtra("ad_html", html);
        intent.putExtra("placementId", placementId);
        context.startActivity(intent);
    }

    /**
     * Shows the local ad in the banner view as its first child; bannerSize is the AdSize type.
     */
    public void showLocalBannerAd(final String placementId, int bannerSize, NoxBannerView bannerView, final OnBannerShowListener listener) {
        // The banner view's context serves both the asset read and the new web view.
        Context context = bannerView.getContext();
        String html = getLocalHtml(context, placementId);
        if (html == null) {
            if (listener != null) {
                listener.onBannerError(-1, "no local offline ad");
            }
            return;
        }
        OfflineHtmlWebView webView = new OfflineHtmlWebView(context, placementId, html, null, true);
        webView.setOfflineAdShowListener(new AdWebListener() {
            @Override
            public void onAdImpression() {
                AnalyticsTracker.getInstance().logOfflineLocalShow(placementId, "banner");
                if (listener != null) {
                    listener.onBannerImpression();
                }
            }

            @Override
            public void onAdClick(String url) {
                AnalyticsTracker.getInstance().logOfflineLocalClick(placementId, "banner");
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
        // A negative bannerSize gives no AdSize and passes null to placeInBanner. Any other value
        // is looked up as a type through AdSize.getAdSize.
        AdSize adSize = bannerSize < 0 ? null : AdSize.getAdSize(bannerSize);
        OfflineAdManager.placeInBanner(bannerView, webView, adSize);
        // The lock guards bannerViews, which onVisible reads under the same lock.
        synchronized (this) {
            bannerViews.put(placementId, new WeakReference<>(webView));
        }
        // Loading comes last, after the listener is attached and the view is placed in the banner.
        webView.loadAdHtml(html);
    }

    /**
     * The banner came back on screen: a click that waited for the network opens now.
     */
    public void onVisible(Context context, String placementId) {
        WeakReference<OfflineHtmlWebView> ref;
        // Only the map read is locked, so handleResume runs outside the lock.
        synchronized (this) {
            ref = bannerViews.get(placementId);
        }
        // Nothing happens when no banner was shown for the id or its view has been collected.
        OfflineHtmlWebView webView = ref == null ? null : ref.get();
        if (webView != null) {
            webView.handleResume(context, placementId);
        }
    }
}
