/*
 * Checks that reporting a shown native ad through NoxSdkImpl fires that ad's own tracker URLs and
 * posts one action log, and that a repeated report is suppressed. Setup caches a NativeAd2 whose
 * impression and click trackers point at the local server, so tracker hits become recorded GET
 * requests beside the POST to the log endpoint. The shown AdBase carries only the placement and ad
 * ids, so the SDK has to find the cached NativeAd2 through them. The take helper gathers requests
 * as an unordered set, since tracker and log requests may arrive in either order.
 */
package com.talvirio.sdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.talvirio.sdk.NoxSdkImpl;
import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.context.base.BaseContext;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.core.ad.AdBase;
import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.entity.KSAppEntity;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.web.config.ApiUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ActionLogReporterTest {

    private MockWebServer server;
    private NoxSdkImpl sdk;
    private AdBase shown;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // Ten replies cover every tracker and log request a test sends; each request consumes one.
        for (int i = 0; i < 10; i++) {
            server.enqueue(new MockResponse().setBody("{\"code\":0,\"msg\":\"ok\"}"));
        }
        server.start();
        ApiUrls.setHost(server.url("/").toString());

        Application app = RuntimeEnvironment.getApplication();
        KSAppEntity appEntity = new KSAppEntity();
        appEntity.setToken("token-1");
        appEntity.setAppkey("key-1");
        BaseContext root = new BaseContext(null, app, appEntity);
        // Registered under the key the reporter looks up; its root context carries token-1, which
        // take() requires in every log body.
        ContextRegistry.register("aiad_action_log_context", new ActionLogContext(root, app));
        ActionLogReporter.getInstance().setBaseContext(root);

        // a native placement with one cached native ad and its trackers
        PlacementEntity placement = new PlacementEntity();
        placement.setPlacementId("native-1");
        placement.setAdType(2);
        AdPlacementManager.getInstance().addPlacement("native-1", placement);
        // the SDK's managers are process-wide, so every test uses an ad id of its own
        String adId = "ad-" + System.nanoTime();
        NativeAd2 nativeAd = new NativeAd2();
        nativeAd.setPlacementId("native-1");
        nativeAd.setAdId(adId);
        nativeAd.setImptrackers(new ArrayList<>(Arrays.asList(server.url("/imp").toString())));
        nativeAd.setClickTrackers(new ArrayList<>(Arrays.asList(server.url("/click").toString())));
        AdPlacementManager.getInstance().addNativeSource(adId, nativeAd);

        sdk = new NoxSdkImpl(app);
        shown = new AdBase();
        shown.setPlacementId("native-1");
        shown.setAdId(adId);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Collects exactly count requests as "METHOD path" strings, failing with the paths seen so far
     * if one does not arrive within five seconds. Log bodies are also checked for the placement id
     * and token. Idling the main looper at the end runs callbacks the SDK posted to the main
     * thread before the test's next assertion.
     */
    private Set<String> take(int count) throws InterruptedException {
        Set<String> paths = new HashSet<>();
        for (int i = 0; i < count; i++) {
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            assertNotNull("request " + i + " of " + count + ", got " + paths, request);
            String path = request.getPath();
            if (path.contains("actionlog")) {
                String body = request.getBody().readUtf8();
                assertTrue(body, body.contains("\"placementId\":\"native-1\""));
                assertTrue(body, body.contains("\"token\":\"token-1\""));
            }
            paths.add(request.getMethod() + " " + path);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return paths;
    }

    // The ad views report an impression with trackAdClose (-> reportClick) and a click with
    // trackAdImpression (-> reportImpression); each must fire its own trackers.

    @Test
    public void impressionFiresTheImpressionTrackersAndLogs2001OncePerNativeAd() throws Exception {
        sdk.reportClick(shown);
        // The second report of the same ad must add nothing: take(2) sees only the first pair, and
        // the 300 ms probe after it must come back empty.
        sdk.reportClick(shown);

        assertEquals(new HashSet<>(Arrays.asList("GET /imp", "POST /ssp/ws/sdk/actionlog?actionType=2001")), take(2));
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void clickFiresTheClickTrackersAndLogs2002() throws Exception {
        // reportImpression is the call expected to fire the click trackers, so the expected pair
        // is GET /click plus a log with actionType 2002.
        sdk.reportImpression(shown);

        assertEquals(new HashSet<>(Arrays.asList("GET /click", "POST /ssp/ws/sdk/actionlog?actionType=2002")), take(2));
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
    }
}
