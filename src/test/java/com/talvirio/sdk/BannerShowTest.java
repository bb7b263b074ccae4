/*
 * Exercises the banner path. AdServerStandIn answers bs_banner's placement request with one AdMob
 * unit. The test fetches it through AdCacheFetcher, polls until AdCacheManager holds it, shows it
 * in NoxBannerView and checks the listener's event order and the close button. setUp clears the
 * SDK singletons before init, so each test initialises AdSdkFacade afresh against its own server.
 * The second test refreshes a placement for which nothing was fetched.
 */
package com.talvirio.sdk;

import static com.talvirio.sdk.TestSupport.clearStatic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;
import com.talvirio.sdk.ads.banner.ui.NoxBannerView;
import com.talvirio.sdk.ads.configration.AdapterManager;
import com.talvirio.sdk.cache.AdCacheManager;
import com.talvirio.sdk.config.SDKConfigManager;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.core.MainContext;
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
import java.util.List;

import adserver.AdServerStandIn;

/**
 * Job 5 through AdSdkFacade and NoxBannerView: a banner fetched from the ad server stand-in's
 * placement loads on the AdMob stand-in, shows, reports impression then click, and its close button
 * removes it; a placement with nothing cached reports onBannerError.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerShowTest {
    private AdServerStandIn server;
    /**
     * Each listener callback appends one word, so the whole sequence can be compared as one
     * string.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new AdServerStandIn().sources("Telnono", "AdMob");
        // The answer is keyed by placement id and holds a single request setting in the high
        // request pool with cacheNum 1.
        server.answer("/ssp/ws/sdk/placement", "bs_banner", "{\"placementId\":\"bs_banner\",\"adType\":4,\"version\":\"2.0.0\","
                + "\"telnonoMediationConfig\":{\"highRequestPool\":{\"cacheNum\":1,\"adRequestSettings\":[{\"adSource\":\"AdMob\","
                + "\"adUnitId\":\"bs/1\",\"sourceId\":\"bs/1\",\"networkAppId\":\"bs~1\",\"type\":4,\"cachePoolFlag\":1,"
                + "\"sortPosition\":0,\"concurrentNum\":1,\"timeout\":30}]}}}");
        server.start();
        // Clearing comes before init so that init builds new instances bound to this server.
        // AdapterManager.instance is assigned directly.
        clearStatic(NoxSdkImpl.class, "instance");
        clearStatic(AdSdkFacade.class, "delegate");
        clearStatic(SDKConfigManager.class, "instance");
        AdapterManager.instance = null;
        AdSdkFacade.getInstance().init(RuntimeEnvironment.getApplication(), "tok-b", "key-b");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private OnBannerShowListener recorder() {
        return new OnBannerShowListener() {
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
        };
    }

    /**
     * A depth-first search that returns the first AdView found in the tree, or null.
     */
    private static AdView findAdView(View view) {
        if (view instanceof AdView) {
            return (AdView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdView found = findAdView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aFetchedBannerShowsReportsImpressionThenClickAndItsCloseRemovesIt() throws Exception {
        // The fetch completes asynchronously. The loop idles the main looper every 20 ms for up to
        // 10 seconds until an ad is cached, and the assertion gives a message if none arrives.
        AdCacheFetcher.createInstance().setBannerSize(1).fetchBannerAd("bs_banner", null);
        long end = System.currentTimeMillis() + 10000;
        while (AdCacheManager.getInstance().countCachedAds("bs_banner") == 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("banner not cached", AdCacheManager.getInstance().countCachedAds("bs_banner") > 0);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NoxBannerView banner = new NoxBannerView(activity);
        activity.setContentView(banner);
        banner.refreshBanner("bs_banner", recorder());
        // The impression is reported only once queued main-looper work has run.
        ShadowLooper.idleMainLooper();
        assertEquals("[impression]", events.toString());

        ((ViewGroup) findAdView(banner)).getChildAt(0).performClick();
        assertEquals("[impression, click]", events.toString());

        ((ImageView) banner.getChildAt(banner.getChildCount() - 1)).performClick();
        assertEquals(0, banner.getChildCount());
        assertNull(((MainContext) ContextRegistry.getMainContext()).getBannerListener("bs_banner"));
        assertEquals("[impression, click]", events.toString());
    }

    @Test
    public void aPlacementWithNothingCachedReportsABannerError() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NoxBannerView banner = new NoxBannerView(activity);
        activity.setContentView(banner);
        banner.refreshBanner("bs_empty", recorder());
        // With nothing cached, the error is reported synchronously and no view is added.
        assertEquals("[error:no cache source]", events.toString());
        assertEquals(0, banner.getChildCount());
    }
}
