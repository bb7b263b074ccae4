/*
 * Sends one HTTP request for a list of native placements and turns the answer into NativeAd2
 * objects stamped with source name, template type, load time and a placement id. loadNativeAds
 * checks its input, builds a NativeAdRequestEntity from the app info and hands it to HttpClient;
 * the response callback filters and stamps the ads. Every failure path goes through fail, which
 * posts a NoxEvent to the main looper, while success calls the callback directly without posting.
 */
package com.talvirio.sdk.core.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.talvirio.sdk.context.base.BaseContext;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.core.listener.NativeAdLoadCallback;
import com.talvirio.sdk.entity.KSAppEntity;
import com.talvirio.sdk.entity.SDKRequestEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.export.entity.NoxEvent;
import com.talvirio.sdk.manager.http.HttpClient;
import com.talvirio.sdk.net.callback.ResponseCallback;
import com.talvirio.sdk.net.response.HttpResponse;
import com.talvirio.sdk.web.config.ApiUrls;

import java.util.ArrayList;
import java.util.List;

/**
 * Native sub-context of MainContext (key "aiad_native_context"): loads the Telnono network's own
 * native ads from the ad server (ApiUrls.NATIVE_AD_URL; answer {code, msg, data: [native ad]}).
 */
public class NativeAdManager extends BaseContext {

    /**
     * The parent MainContext and Android context are handed to BaseContext, which supplies
     * getAppInfo and getContext used below.
     */
    public NativeAdManager(MainContext parent, Context context) {
        super(parent, context);
    }

    /** Body of a native request: the common fields plus the placements, template type and size. */
    public static class NativeAdRequestEntity extends SDKRequestEntity {
        /**
         * The caller's list object itself is assigned here, not a copy.
         */
        List<String> placementIds;
        /**
         * Template type copied from the loadNativeAds argument; the same value is later stamped on
         * every returned ad.
         */
        int nativeType;
        /**
         * Width and height stay 0, the int default, when no AdSize is given.
         */
        int width;
        int height;
    }

    /** Answer of a native request. */
    public static class NativeAdResponseEntity {
        /**
         * May be null or contain null entries; onSuccess checks both.
         */
        List<NativeAd2> data;
    }

    /**
     * Loads the native ads of the placements; nativeType is the template type they render with
     * (-1: the host's own view). The callback runs on the main thread.
     */
    public void loadNativeAds(AdSize adSize, List<String> placementIds, final int nativeType, final NativeAdLoadCallback callback) {
        // App info is read from the base context; when it is null no request can carry the app key
        // and token, so the load stops here.
        KSAppEntity appInfo = getAppInfo();
        // Code 1010 covers a null or empty placement list and missing app info alike; the failure
        // is still posted, so the callback never runs inside this call.
        if (placementIds == null || placementIds.isEmpty() || appInfo == null) {
            fail(callback, 1010, "params error");
            return;
        }
        // The first placement is the request's main placement and the fallback for ads returned
        // without one; for [p1, p2], p1 is sent here and stamped on any ad whose placement id is
        // empty.
        final String defaultPlacementId = placementIds.get(0);
        NativeAdRequestEntity request = new NativeAdRequestEntity();
        // Common request fields come from the app key and token, with the first placement as the
        // single placement id.
        request.initRequestEntity(getContext(), appInfo.getAppkey(), defaultPlacementId, appInfo.getToken());
        request.placementIds = placementIds;
        request.nativeType = nativeType;
        if (adSize != null) {
            request.width = adSize.getWidth();
            request.height = adSize.getHeight();
        }
        // The answer is parsed as NativeAdResponseEntity; both callbacks run on whatever thread
        // HttpClient uses.
        HttpClient.getInstance().request(ApiUrls.NATIVE_AD_URL, request, NativeAdResponseEntity.class,
                new ResponseCallback<NativeAdResponseEntity>() {
                    @Override
                    public void onSuccess(HttpResponse<NativeAdResponseEntity> response) {
                        // A non-zero server code is passed straight through as the callback's
                        // code, with the server message.
                        if (response.getErrNum() != 0) {
                            fail(callback, response.getErrNum(), response.getMessage());
                            return;
                        }
                        List<NativeAd2> ads = new ArrayList<>();
                        NativeAdResponseEntity data = response.getData();
                        if (data != null && data.data != null) {
                            // One timestamp for the whole batch, so all ads of a load share the
                            // same loaded time.
                            long now = System.currentTimeMillis();
                            for (NativeAd2 ad : data.data) {
                                if (ad == null) {
                                    continue;
                                }
                                // Ads that already carry a placement id keep it; only empty or
                                // null ids get the first placement.
                                if (TextUtils.isEmpty(ad.getPlacementId())) {
                                    ad.setPlacementId(defaultPlacementId);
                                }
                                // Source name and template type overwrite whatever the server sent
                                // for each ad.
                                ad.setNetworkSourceName("Telnono");
                                ad.setTemplateType(nativeType);
                                ad.setLoadedTime(now);
                                ads.add(ad);
                            }
                        }
                        // An answer with null data, a null list or only null entries counts as no
                        // fill, code 2004, even though the server code was 0.
                        if (ads.isEmpty()) {
                            fail(callback, 2004, "No ad available");
                        } else if (callback != null) {
                            // Success is not posted to the main thread like failures; a null
                            // callback simply drops the ads.
                            callback.onNativeAdLoadSuccess(ads);
                        }
                    }

                    @Override
                    public void onFailure(HttpResponse<NativeAdResponseEntity> response) {
                        // Transport failures always report code 1001, with the response message as
                        // given.
                        fail(callback, 1001, response.getMessage());
                    }
                });
    }

    /**
     * Wraps code and message into a NoxEvent and posts delivery to the main looper; the null check
     * runs inside the posted task, so a null callback is tolerated.
     */
    private void fail(final NativeAdLoadCallback callback, int code, String message) {
        final NoxEvent event = new NoxEvent();
        event.setCode(code);
        event.setMessage(message);
        // A new Handler on each call; posting means the failure arrives after loadNativeAds has
        // returned, even for input errors.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onNativeAdLoadFailed(event);
                }
            }
        });
    }
}
