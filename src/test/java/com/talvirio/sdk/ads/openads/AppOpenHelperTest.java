package com.talvirio.sdk.ads.openads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.talvirio.sdk.ads.offline.OfflineAdManager;
import com.talvirio.sdk.cache2.RemoteConfigManager;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.core.bid.BidContext;
import com.talvirio.sdk.core.listener.BidCallback;
import com.talvirio.sdk.entity.KSAppEntity;
import com.talvirio.sdk.entity.SDKBidResponseEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.export.listener.AppOpenAdCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppOpenHelperTest {

    private static class OfflineBidContext extends BidContext {
        OfflineBidContext(Context context) {
            super(null, context);
        }

        @Override
        public void requestBid(boolean offline, String placementId, AdSize adSize, String requestId, BidCallback callback) {
            String json = "{\"requestId\":\"" + requestId + "\",\"adDatas\":[{\"dataType\":1,\"adId\":\"ad1\",\"adData\":\"<html></html>\"}]}";
            callback.onBidSuccess(new Gson().fromJson(json, SDKBidResponseEntity.class));
        }
    }

    @Test
    public void comingToTheForegroundWithAnAdReadyStartsTheBridgeScreenOnce() {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseRemoteConfig.getInstance().setValues(Collections.singletonMap("app_open_enable_open1", "true"));
        RemoteConfigManager.getInstance().initRemoteConfig(app);
        new MainContext(app, new KSAppEntity());
        ContextRegistry.register("aiad_bid_context", new OfflineBidContext(app));
        OfflineAdManager.getInstance().getOfflineAd(OfflineAdManager.AdFormat.INTERSTITIAL, null, "open1");

        final List<String> events = new ArrayList<>();
        AppOpenHelper helper = AppOpenHelper.getInstance();
        helper.setPlacementId("open1");
        helper.setGlobalCallback(new AppOpenAdCallback() {
            @Override
            public void onAdWillShow() {
                events.add("willShow");
            }

            @Override
            public void onAdImpression() {
                events.add("impression");
            }

            @Override
            public void onAdClick() {
                events.add("click");
            }

            @Override
            public void onAdClosed() {
                events.add("closed");
            }

            @Override
            public void onAdShowError(int errorCode, String errorMessage) {
                events.add("error");
            }
        });
        helper.registerLifecycle(app);

        Robolectric.buildActivity(Activity.class).setup();
        Intent bridge = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(Activity.class).setup();

        assertEquals(AppOpenAdsBridgeActivity.class.getName(), bridge.getComponent().getClassName());
        assertEquals("[willShow]", events.toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
