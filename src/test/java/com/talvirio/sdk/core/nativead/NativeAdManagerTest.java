/*
 * Loads native ads through TelnonoAdapter against a MockWebServer holding one queued response with
 * a single ad. A MainContext built with a token and an app key is set up first, and the load
 * request carries that token. The test takes the request, polls the main looper until the callback
 * has added ads, then checks the path, the body and how the ad fields were mapped.
 */
package com.talvirio.sdk.core.nativead;

import android.app.Application;
import android.os.Looper;

import com.talvirio.sdk.ads.adapters.telnono.TelnonoAdapter;
import com.talvirio.sdk.ads.mediation.AdListLoadCallback;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.entity.KSAppEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.web.config.ApiUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeAdManagerTest {

    @Test
    public void telnonoNativeLoadReturnsTheServersAdsForTheHostView() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"data\":[{\"title\":\"Great game\","
                + "\"desc\":\"Play now\",\"imageUrl\":\"http://127.0.0.1/i.png\",\"linkUrl\":\"http://127.0.0.1/land\"}]}"));
        server.start();
        try {
            // Every API call goes to the mock server's root.
            ApiUrls.setHost(server.url("/").toString());
            Application app = RuntimeEnvironment.getApplication();
            KSAppEntity appEntity = new KSAppEntity();
            appEntity.setToken("token1");
            appEntity.setAppkey("key1");
            // The MainContext is built only for its effect; the object is not kept, and the token
            // in the request comes from this app entity.
            new MainContext(app, appEntity);

            final List<NativeAd2> loaded = new ArrayList<>();
            // nat1 appears in the body as the placementIds list and on each returned ad; the
            // second argument, local1, is not checked.
            new TelnonoAdapter("nat1").loadNativeAd(app, "local1", "nat1", null, null, AdSize.getAdSize(3), new AdListLoadCallback() {
                @Override
                public void onAdsLoaded(List<NativeAd2> nativeAds) {
                    loaded.addAll(nativeAds);
                }

                @Override
                public void onLoadFailed(int errorCode, String errorMessage) {
                    // A failed load throws from the callback, so the test cannot pass on a
                    // refusal.
                    throw new AssertionError(errorCode + errorMessage);
                }
            });
            // Waits up to 5 s; if no request came, request is null and the path check below
            // throws.
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            // Up to 50 passes of 100 ms, about 5 s in all, until the callback has run on the main
            // looper.
            for (int i = 0; i < 50 && loaded.isEmpty(); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }

            assertEquals("/ssp/ws/sdk/native", request.getPath());
            String body = request.getBody().readUtf8();
            assertTrue(body, body.contains("\"placementIds\":[\"nat1\"]") && body.contains("\"token\":\"token1\""));
            assertEquals(1, loaded.size());
            NativeAd2 ad = loaded.get(0);
            assertEquals("nat1", ad.getPlacementId());
            assertEquals("Great game", ad.getTitle());
            assertEquals("http://127.0.0.1/i.png", ad.getImageUrl());
            // The ad's JSON carries no template field, and the loaded ad has template type -1.
            assertEquals(-1, ad.getTemplateType());
        } finally {
            server.shutdown();
        }
    }
}
