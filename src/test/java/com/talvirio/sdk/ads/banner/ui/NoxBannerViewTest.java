/*
 * Checks that a banner refresh with nothing else ready shows the offline HTML banner kept for the
 * placement. OfflineBidContext replaces the registered bid context so the offline ad comes from a
 * fixed answer without any network. The request is cached in AdConfigManager and the offline ad
 * fetched before the banner view exists. The test then fires the WebView client's page-finished
 * and URL-override calls by hand, since the shadow WebView loads nothing itself, and checks the
 * listener saw impression then click. A second refresh must destroy the WebView that was shown.
 */
package com.talvirio.sdk.ads.banner.ui;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.talvirio.sdk.ads.offline.OfflineAdManager;
import com.talvirio.sdk.ads.offline.OfflineHtmlWebView;
import com.talvirio.sdk.config.manager.AdConfigManager;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.core.bid.BidContext;
import com.talvirio.sdk.core.listener.BidCallback;
import com.talvirio.sdk.crazycache.entity.ConfigRequestTempEntity;
import com.talvirio.sdk.entity.KSAppEntity;
import com.talvirio.sdk.entity.SDKBidResponseEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.export.listener.OnBannerShowListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoxBannerViewTest {

    /**
     * Answers every bid synchronously on the calling thread with one dataType 1 HTML ad that
     * echoes the request id; the offline flag, placement and size are ignored.
     */
    private static class OfflineBidContext extends BidContext {
        OfflineBidContext(Context context) {
            super(null, context);
        }

        @Override
        public void requestBid(boolean offline, String placementId, AdSize adSize, String requestId, BidCallback callback) {
            String json = "{\"requestId\":\"" + requestId + "\",\"adDatas\":[{\"dataType\":1,\"adId\":\"ad1\","
                    + "\"adData\":\"<html><body><meta name=\\\"click_url\\\" content=\\\"\\\">banner</body></html>\"}]}";
            // Gson builds the response entity straight from the JSON, as a parsed server answer
            // would be.
            callback.onBidSuccess(new Gson().fromJson(json, SDKBidResponseEntity.class));
        }
    }

    @Test
    public void refreshWithNothingElseReadyShowsTheKeptOfflineHtmlBanner() {
        Context app = RuntimeEnvironment.getApplication();
        // Constructed only for its side effect; the reference is not kept.
        new MainContext(app, new KSAppEntity());
        // Registered under "aiad_bid_context", so the offline fetch below gets its bid from
        // OfflineBidContext.
        ContextRegistry.register("aiad_bid_context", new OfflineBidContext(app));
        ConfigRequestTempEntity request = new ConfigRequestTempEntity();
        request.setPlacementId("bn1");
        request.setAdSize(AdSize.getAdSize(1));
        request.setAdType(4);
        // The cached request carries the placement's type and size for lookups by placement id.
        AdConfigManager.getInstance().cacheRequest("bn1", request);
        // OfflineBidContext answers at once, so the offline ad is ready as soon as this call
        // returns.
        OfflineAdManager.getInstance().getOfflineAd(OfflineAdManager.AdFormat.BANNER, AdSize.getAdSize(1), "bn1");
        assertTrue(OfflineAdManager.getInstance().isReady("bn1"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NoxBannerView bannerView = new NoxBannerView(activity);
        activity.setContentView(bannerView);
        final List<String> events = new ArrayList<>();
        bannerView.refreshBanner("bn1", new OnBannerShowListener() {
            @Override
            public void onBannerClick() {
                events.add("click");
            }

            @Override
            public void onBannerError(int errorCode, String errorMessage) {
                events.add("error:" + errorMessage);
            }

            @Override
            public void onBannerImpression() {
                events.add("impression");
            }
        });

        // The refreshed banner's first child is the offline HTML web view.
        OfflineHtmlWebView webView = (OfflineHtmlWebView) bannerView.getChildAt(0);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Finishing the page reports the impression; overriding a URL load reports the click.
        client.onPageFinished(webView, "about:blank");
        client.shouldOverrideUrlLoading(webView, "https://ads.test/land");

        assertEquals("[impression, click]", events.toString());
        // The banner exposes the shown ad, which keeps the placement id it was refreshed for.
        assertEquals("bn1", bannerView.getNoxAd().getPlacementId());

        // the next refresh releases the shown web view, not only detaches it
        bannerView.refreshBanner("bn1", null);
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }
}
