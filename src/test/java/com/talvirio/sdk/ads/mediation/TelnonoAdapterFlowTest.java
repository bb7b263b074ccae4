/*
 * Loads the own network's rewarded video and native ads from a MockWebServer and checks that they
 * reach the caller ready to show. setUp starts the server with a dispatcher that answers by path
 * prefix, points ApiUrls at its port, clears the AdapterManager singleton and the template cache
 * directory, and creates a MainContext. tearDown shuts the server down. The answers come back off
 * the main thread, so each test polls: it idles the main looper and sleeps 20 ms until the
 * callback fills its list or 10 s pass. Placements and the video error recorder come from
 * AdMobAdapterFlowTest.
 */
package com.talvirio.sdk.ads.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvirio.sdk.ads.adapters.telnono.TelnonoAdapter;
import com.talvirio.sdk.R;
import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.ads.configration.AdapterManager;
import com.talvirio.sdk.ads.nativead.custom.CustomNoxNativeView;
import com.talvirio.sdk.ads.rewarded.ui.RewardedVideoActivity;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.core.ad.RewardedVideoAd;
import com.talvirio.sdk.core.cache.CacheManager;
import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.core.file.FileCacheManager;
import com.talvirio.sdk.core.listener.RewardedVideoLoadListener;
import com.talvirio.sdk.entity.AdUnitEntity;
import com.talvirio.sdk.entity.KSAppEntity;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.web.config.ApiUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Job 4: the own network's rewarded video loads from the ad server (MockWebServer on 127.0.0.1)
 * through AdapterInvokeProxy and the Telnono adapter, and the ad handed back is ready and shown by
 * its own ad id.
 */
@RunWith(RobolectricTestRunner.class)
public class TelnonoAdapterFlowTest {

    private MockWebServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // Video paths get a single data object, native paths get a data array with one item, and
        // every other path gets code 0 with no data.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/ssp/ws/sdk/video")) {
                    return new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"data\":{\"title\":\"Own ad\",\"clickUrl\":\"http://127.0.0.1/click\"}}");
                }
                if (request.getPath().startsWith("/ssp/ws/sdk/native")) {
                    return new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"data\":[{\"title\":\"Own native\","
                            + "\"desc\":\"Its body\",\"linkUrl\":\"http://127.0.0.1/click\"}]}");
                }
                return new MockResponse().setBody("{\"code\":0,\"msg\":\"\"}");
            }
        });
        server.start();
        // Set before any request, with the port the server actually took, so every SDK call goes
        // to this server.
        ApiUrls.setHost("http://127.0.0.1:" + server.getPort());
        // Cleared so that the adapter holding the loaded ad is created during this test.
        AdapterManager.instance = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the template cache lives for the process: none is cached here, as this answer names none
        FileCacheManager.getInstance(activity).deleteDir(FileCacheManager.getInstance(activity).getRootDir() + CacheManager.TEMPLATE_DIR);
        KSAppEntity app = new KSAppEntity();
        app.setToken("tok");
        app.setAppkey("key");
        new MainContext(activity, app);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void rewardedVideoFromTheAdServerIsReadyAndShownByItsAdId() throws Exception {
        AdUnitEntity unit = new AdUnitEntity();
        unit.setAdSource("Telnono");
        unit.setSourceId("own-3");
        final List<RewardedVideoAd> loaded = new ArrayList<>();
        // The load goes through AdapterInvokeProxy, not the adapter. The availability check below
        // shows the ad ended up in the adapter that AdapterManager hands out.
        AdapterInvokeProxy.getInstance().loadRewardedVideoAd((MainContext) ContextRegistry.getMainContext(),
                AdMobAdapterFlowTest.placement("p3", 3), unit, new RewardedVideoLoadListener() {
                    @Override
                    public void onLoadFailed(int errorCode, String errorMessage) {
                    }

                    @Override
                    public void onLoadSuccess(RewardedVideoAd rewardedVideoAd) {
                        loaded.add(rewardedVideoAd);
                    }
                });
        // Bounded at 10000 ms, so a missing answer fails the size assertion and does not hang the
        // run.
        long end = System.currentTimeMillis() + 10000;
        while (loaded.isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(1, loaded.size());
        RewardedVideoAd ad = loaded.get(0);
        assertEquals("Telnono", ad.getNetworkSourceName());

        AbstractAdapter adapter = AdapterManager.getInstance().getAdapter("Telnono");
        assertTrue(adapter instanceof TelnonoAdapter);
        // Looked up by the ad's own id together with the source id "own-3" it was loaded with.
        assertTrue(adapter.isAdapterRewardedVideoAvailable(ad.getAdId(), "own-3"));

        final List<String> errors = new ArrayList<>();
        adapter.showAdapterRewardedVideo(ad, AdMobAdapterFlowTest.videoErrors(errors));

        assertEquals("[]", errors.toString());
        // A show that succeeds starts RewardedVideoActivity from the host activity. The shadow
        // records it as the next started intent.
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(RewardedVideoActivity.class.getName(), started.getComponent().getClassName());
        // Showing consumes the ad, so it is no longer available under the same ids.
        assertFalse(adapter.isAdapterRewardedVideoAvailable(ad.getAdId(), "own-3"));
    }

    /** Job 5: the own network's native ad reaches the host's custom view with its content. */
    @Test
    public void nativeAdFromTheAdServerIsShownWithItsContent() throws Exception {
        AdUnitEntity unit = new AdUnitEntity();
        unit.setAdSource("Telnono");
        unit.setSourceId("own-4");
        PlacementEntity placement = AdMobAdapterFlowTest.placement("p4", 2);
        // Registered under "p4", the same id the placement carries and the loaded ad must report.
        AdPlacementManager.getInstance().addPlacement("p4", placement);
        AbstractAdapter adapter = AdapterManager.getInstance().getAdapter("Telnono");
        final List<NativeAd2> loaded = new ArrayList<>();
        adapter.loadAdapterNativeAd(unit, new AdSize(), placement, -1, new AdListLoadCallback() {
            @Override
            public void onLoadFailed(int errorCode, String errorMessage) {
            }

            @Override
            public void onAdsLoaded(List<NativeAd2> nativeAds) {
                loaded.addAll(nativeAds);
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (loaded.isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(1, loaded.size());
        NativeAd2 ad = loaded.get(0);
        assertEquals("p4", ad.getPlacementId());
        // The loaded ad is registered as a native source under its ad id before the show.
        AdPlacementManager.getInstance().addNativeSource(ad.getAdId(), ad);

        // Only title and body slots are given, and the assertions check that both get the server's
        // title and desc.
        LinearLayout child = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(R.id.nox_native_title);
        child.addView(title);
        TextView body = new TextView(activity);
        body.setId(R.id.nox_native_body);
        child.addView(body);
        CustomNoxNativeView view = new CustomNoxNativeView(activity);
        view.setNativeChildView(child);
        // No show listener is passed, so the test depends on the view contents alone.
        adapter.showAdapterNativeAd(view, ad, null);

        assertEquals("Own native", title.getText().toString());
        assertEquals("Its body", body.getText().toString());
        // The adapter's own title lookup for the ad returns the same title text.
        assertEquals("Own native", ((TelnonoAdapter) adapter).getNativeAdTitle(ad));
    }
}
