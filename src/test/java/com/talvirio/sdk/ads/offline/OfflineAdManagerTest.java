/*
 * Tests how OfflineAdManager handles bid requests and impression trackers while the device has no
 * connection. FakeBidContext is registered under "aiad_bid_context" and answers every bid
 * synchronously with one HTML ad. That ad's impression tracker points at a MockWebServer path
 * ending in the placement id, so a request on the server proves the tracker fired. setOnline sets
 * or clears the shadow ConnectivityManager's active network. One test shows that a request made
 * offline waits for retryPendingRequests and is then shown in OfflineInterstitialShowActivity. The
 * other shows that a tracker for an offline impression is only sent by postbackTracking.
 */
package com.talvirio.sdk.ads.offline;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.talvirio.sdk.R;
import com.talvirio.sdk.ads.banner.ui.NoxBannerView;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.entity.KSAppEntity;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.core.bid.BidContext;
import com.talvirio.sdk.core.listener.BidCallback;
import com.talvirio.sdk.entity.SDKBidResponseEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.export.listener.OnBannerShowListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static com.talvirio.sdk.TestSupport.clearStatic;
import static com.talvirio.sdk.TestSupport.interstitialRecorder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineAdManagerTest {

    /**
     * Each bid adds "placementId,offline:flag", so the tests see whether a request reached the bid
     * layer and with which flag.
     */
    private final List<String> bidRequests = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private MockWebServer server;
    private Application app;

    /** Answers each offline bid request with one HTML ad whose impression tracker is the server. */
    private class FakeBidContext extends BidContext {
        FakeBidContext(Context context) {
            super(null, context);
        }

        @Override
        public void requestBid(boolean offline, String placementId, AdSize adSize, String requestId, BidCallback callback) {
            bidRequests.add(placementId + ",offline:" + offline);
            // The response repeats the caller's requestId and carries one ad priced "2.5" whose
            // tracker URL is built from the placement id, for example "/imp/inter1".
            String json = "{\"requestId\":\"" + requestId + "\",\"adDatas\":[{\"dataType\":1,\"adId\":\"ad1\",\"price\":\"2.5\","
                    + "\"adData\":\"<html><body>offline ad</body></html>\",\"impTrackers\":[\"" + server.url("/imp/" + placementId) + "\"]}]}";
            // The callback runs inside requestBid, so the ad is available as soon as the manager's
            // call returns, with no looper idling.
            callback.onBidSuccess(new Gson().fromJson(json, SDKBidResponseEntity.class));
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        // a fresh manager: earlier test classes may have left requests pending
        clearStatic(OfflineAdManager.class, "instance");
        app = RuntimeEnvironment.getApplication();
        // A MainContext with an empty KSAppEntity is built before the fake is registered, so the
        // fake is the bid context under this key for the test.
        new MainContext(app, new KSAppEntity());
        ContextRegistry.register("aiad_bid_context", new FakeBidContext(app));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline, and a connected Wi-Fi NetworkInfo means online.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void requestWithoutNetworkIsSentOnReconnectAndTheAdShowsInTheOfflineScreen() throws Exception {
        OfflineAdManager manager = OfflineAdManager.getInstance();
        // One empty response is queued for the single tracker request each test expects.
        server.enqueue(new MockResponse());
        setOnline(false);
        manager.getOfflineAd(OfflineAdManager.AdFormat.INTERSTITIAL, null, "inter1");
        // While offline no bid is requested at all, so the request is held rather than failed.
        assertTrue(bidRequests.isEmpty());
        assertFalse(manager.isReady("inter1"));

        setOnline(true);
        manager.retryPendingRequests();
        // The held request goes out with offline:true even though the device is now online.
        assertEquals("[inter1,offline:true]", bidRequests.toString());
        assertTrue(manager.isReady("inter1"));
        assertTrue(manager.isMarkedReady("inter1"));

        manager.showInterstitialAd("inter1", interstitialRecorder(events));
        // Showing clears the marked-ready state, so the same ad is not reported ready for a second
        // show.
        assertFalse(manager.isMarkedReady("inter1"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(OfflineInterstitialShowActivity.class.getName(), intent.getComponent().getClassName());
        // The ad's HTML is passed to the show activity as the "ad_html" intent extra.
        assertEquals("<html><body>offline ad</body></html>", intent.getStringExtra("ad_html"));

        OfflineInterstitialShowActivity activity = Robolectric.buildActivity(OfflineInterstitialShowActivity.class, intent).setup().get();
        OfflineAdWebView webView = activity.findViewById(R.id.offline_ad_web_view);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Robolectric's WebView loads no pages, so onPageFinished is called by hand; this is what
        // produces the impression.
        client.onPageFinished(webView, "about:blank");
        activity.findViewById(R.id.offline_close_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[impression, close]", events.toString());
        // The tracker may be sent off the test thread, so takeRequest waits up to five seconds for
        // it.
        RecordedRequest tracker = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(tracker);
        assertEquals("/imp/inter1", tracker.getPath());
    }

    @Test
    public void trackerOfAnImpressionWithoutNetworkIsPostedBackOnReconnect() throws Exception {
        OfflineAdManager manager = OfflineAdManager.getInstance();
        server.enqueue(new MockResponse());
        // Size 1 is passed to AdSize.getAdSize; no setOnline call is made here, so the request
        // runs under the default network state and is answered straight away.
        manager.getOfflineAd(OfflineAdManager.AdFormat.BANNER, AdSize.getAdSize(1), "banner1");
        NoxBannerView bannerView = new NoxBannerView(app);
        manager.isReady("banner1");
        manager.showBannerAd("banner1", bannerView, new OnBannerShowListener() {
            @Override
            public void onBannerClick() {
                events.add("click");
            }

            @Override
            public void onBannerError(int errorCode, String errorMessage) {
                events.add("error");
            }

            @Override
            public void onBannerImpression() {
                events.add("impression");
            }
        });
        // The show puts an OfflineHtmlWebView as the banner view's first child.
        OfflineHtmlWebView webView = (OfflineHtmlWebView) bannerView.getChildAt(0);
        setOnline(false);
        // Going offline before the page finishes lets the impression fire while its tracker cannot
        // be sent.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        assertEquals("[impression]", events.toString());
        // No request reached the server, so the tracker was kept rather than dropped.
        assertEquals(0, server.getRequestCount());

        setOnline(true);
        // Once online, postbackTracking sends the kept tracker to its "/imp/banner1" path.
        manager.postbackTracking();
        RecordedRequest tracker = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(tracker);
        assertEquals("/imp/banner1", tracker.getPath());
    }
}
