/*
 * Checks native ads shown through NoxBannerView with a host-supplied CustomNoxNativeView.
 * AdServerStandIn answers three placements that each load one unit of type 2. A shared native
 * answer has its link and trackers pointing back at the server, so their hits are recorded.
 * fetchAndShow fetches, waits for the cache, builds a host layout with title, body, CTA and icon
 * views, and shows it. The tests then read the filled text views, the listener events and the
 * server requests, which paths() collects once enough have arrived.
 */
package com.talvirio.sdk;

import static com.talvirio.sdk.TestSupport.clearStatic;
import static com.talvirio.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvirio.sdk.TestSupport.Condition;
import com.talvirio.sdk.ads.banner.ui.NoxBannerView;
import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.ads.configration.AdapterManager;
import com.talvirio.sdk.ads.nativead.custom.CustomNoxNativeView;
import com.talvirio.sdk.cache.AdCacheManager;
import com.talvirio.sdk.config.SDKConfigManager;
import com.talvirio.sdk.export.listener.OnBannerShowListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import adserver.AdServerStandIn;

/**
 * Job 5 for natives through AdCacheFetcher and NoxBannerView with the host's CustomNoxNativeView:
 * a native fetched for a native placement shows (Telnono, TikTok), and a Telnono native loaded
 * under a banner placement opens its link and reports its trackers and action logs when tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeShowTest {
    private AdServerStandIn server;
    /**
     * The list is synchronized because listener callbacks and the test thread may touch it
     * concurrently.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private TextView title;
    private TextView body;
    private TextView cta;

    /** A placement whose own waterfall loads one unit of type 2 on the source. */
    private static String placement(String pid, int adType, String source) {
        // The pid is used in the unit and source ids. The unit type is always 2, whatever adType
        // says, so ns_banner with adType 4 still loads a native unit.
        return "{\"placementId\":\"" + pid + "\",\"adType\":" + adType + ",\"version\":\"2.0.0\",\"telnonoMediationConfig\":"
                + "{\"highRequestPool\":{\"cacheNum\":1,\"adRequestSettings\":[{\"adSource\":\"" + source + "\",\"adUnitId\":\"unit/" + pid
                + "\",\"sourceId\":\"unit/" + pid + "\",\"networkAppId\":\"app~1\",\"type\":2,"
                + "\"cachePoolFlag\":1,\"sortPosition\":0,\"concurrentNum\":1,\"timeout\":30,\"cpm\":2.5}]}}}";
    }

    @Before
    public void setUp() throws Exception {
        server = new AdServerStandIn().sources("Telnono", "TikTok");
        server.answer("/ssp/ws/sdk/placement", "ns_native", placement("ns_native", 2, "Telnono"));
        server.answer("/ssp/ws/sdk/placement", "ns_banner", placement("ns_banner", 4, "Telnono"));
        server.answer("/ssp/ws/sdk/placement", "ns_tiktok", placement("ns_tiktok", 2, "TikTok"));
        server.start();
        // This answer is registered after start because it needs server.url. The nanoTime suffix
        // gives each run a different ad id.
        server.answer("/ssp/ws/sdk/native", null, "{\"data\":[{\"adId\":\"ns-" + System.nanoTime() + "\",\"title\":\"Own native\","
                + "\"desc\":\"Body\",\"linkUrl\":\"" + server.url("/land") + "\",\"imptrackers\":[\"" + server.url("/track/imp") + "\"],"
                + "\"clickTrackers\":[\"" + server.url("/track/click") + "\"]}]}");
        // Clearing comes before init so that init binds new singletons to this test's server.
        clearStatic(NoxSdkImpl.class, "instance");
        clearStatic(AdSdkFacade.class, "delegate");
        clearStatic(SDKConfigManager.class, "instance");
        AdapterManager.instance = null;
        AdSdkFacade.getInstance().init(RuntimeEnvironment.getApplication(), "tok-n", "key-n");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Fetches the placement's ad and shows it in a banner view holding the host's native layout. */
    private NoxBannerView fetchAndShow(final String pid, boolean nativePlacement) throws Exception {
        if (nativePlacement) {
            AdCacheFetcher.createInstance().fetchNativeAd(pid, null);
        } else {
            // Banner placements are fetched through the banner call with size 1.
            AdCacheFetcher.createInstance().setBannerSize(1).fetchBannerAd(pid, null);
        }
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return AdCacheManager.getInstance().countCachedAds(pid) > 0;
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout child = new LinearLayout(activity);
        // The host layout uses the SDK's view ids so that the native view can find and fill them.
        // Tests keep the text views to read later.
        title = text(activity, child, R.id.nox_native_title);
        body = text(activity, child, R.id.nox_native_body);
        cta = text(activity, child, R.id.nox_native_cta);
        FrameLayout icon = new FrameLayout(activity);
        icon.setId(R.id.nox_native_icon);
        child.addView(icon);
        CustomNoxNativeView nativeView = new CustomNoxNativeView(activity);
        nativeView.setNativeChildView(child);
        NoxBannerView banner = new NoxBannerView(activity);
        banner.setCustomNativeView(nativeView);
        activity.setContentView(banner);
        banner.refreshBanner(pid, new OnBannerShowListener() {
            @Override
            public void onBannerClick() {
                events.add("click");
            }

            @Override
            public void onBannerError(int errorCode, String errorMessage) {
                events.add("error " + errorCode + " " + errorMessage);
            }

            @Override
            public void onBannerImpression() {
                events.add("impression");
            }
        });
        // After idling, the host's layout must sit inside nativeView, which proves the custom
        // native view was used.
        ShadowLooper.idleMainLooper();
        assertSame(nativeView, child.getParent());
        return banner;
    }

    private static TextView text(Activity activity, LinearLayout parent, int id) {
        TextView view = new TextView(activity);
        view.setId(id);
        parent.addView(view);
        return view;
    }

    /**
     * Waits until at least count requests are recorded for prefix, then returns the paths of all
     * requests recorded at that moment.
     */
    private List<String> paths(final String prefix, final int count) throws InterruptedException {
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return server.received(prefix).size() >= count;
            }
        });
        List<String> list = new ArrayList<>();
        for (AdServerStandIn.Received r : server.received(prefix)) {
            list.add(r.path);
        }
        return list;
    }

    @Test
    public void aNativeFetchedForANativePlacementShowsInTheBannerView() throws Exception {
        fetchAndShow("ns_native", true);
        assertEquals("Own native", title.getText().toString());
        title.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(events.toString(), events.contains("click"));
    }

    @Test
    public void aTelnonoNativeInABannerPlacementOpensItsLinkAndReportsItsTrackers() throws Exception {
        fetchAndShow("ns_banner", false);
        // Showing the ad hits only the impression tracker and sends one action log of type 2001.
        assertEquals("[/track/imp]", paths("/track/", 1).toString());
        assertTrue(paths("/ssp/ws/sdk/actionlog?actionType=2001", 1).size() == 1);
        // A tap opens the landing link, hits the click tracker after the impression tracker and
        // sends one action log of type 2002, with no error event.
        title.performClick();
        assertEquals("[/land]", paths("/land", 1).toString());
        assertEquals("[/track/imp, /track/click]", paths("/track/", 2).toString());
        assertTrue(paths("/ssp/ws/sdk/actionlog?actionType=2002", 1).size() == 1);
        assertTrue(events.toString(), events.contains("click") && !events.toString().contains("error"));
    }

    @Test
    public void aTikTokNativeFillsTheHostsLayout() throws Exception {
        fetchAndShow("ns_tiktok", true);
        // The native from the second source fills all three host text views and reports an
        // impression.
        assertTrue(title.getText().length() > 0);
        assertTrue(body.getText().length() > 0);
        assertTrue(cta.getText().length() > 0);
        assertTrue(events.toString(), events.contains("impression"));
    }
}
