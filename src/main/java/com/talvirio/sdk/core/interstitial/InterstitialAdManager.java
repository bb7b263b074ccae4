/*
 * loadInterstitial turns a TelnonoAdLoader result into an InterstitialAd2, registers it with
 * AdPlacementManager and reports it to the listener. showInterstitial looks the ad up again by id,
 * passes its info to VideoAdController and hands the display to InterstitialController. So
 * showInterstitial only finds ads that a successful load has registered.
 */
package com.talvirio.sdk.core.interstitial;

import android.content.Context;
import android.text.TextUtils;

import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.ads.interstitial.ui.InterstitialController;
import com.talvirio.sdk.ads.videoplay.media.VideoAdController;
import com.talvirio.sdk.context.base.BaseContext;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.core.ad.InterstitialAd2;
import com.talvirio.sdk.core.cache.TelnonoAdLoader;
import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.core.listener.InterstitialLoadListener;
import com.talvirio.sdk.core.listener.InterstitialShowListener;
import com.talvirio.sdk.core.model.AdInfo2;
import com.talvirio.sdk.core.model.AdMaterial;

/**
 * Interstitial sub-context of MainContext (key "aiad_interstitial_context"): loads interstitials
 * of the SDK's own network and shows them in InterstitialActivity through InterstitialController.
 * An ad with a video plays it (end cards: web image landscape, native image portrait); one
 * without is shown as a native ad. Loaded ads are kept by AdPlacementManager under a generated ad
 * id.
 */
public class InterstitialAdManager extends BaseContext {

    private final TelnonoAdLoader loader = new TelnonoAdLoader();

    public InterstitialAdManager(MainContext parent, Context context) {
        super(parent, context);
    }

    public void loadInterstitial(final String placementId, final InterstitialLoadListener listener) {
        loader.load(getContext(), getAppInfo(), placementId, new TelnonoAdLoader.Callback() {
            @Override
            public void onLoaded(AdMaterial material) {
                InterstitialAd2 ad = new InterstitialAd2();
                ad.setPlacementId(placementId);
                // Ad type 5 and the source name "Telnono" are the same for every ad of this
                // network.
                ad.setAdType(5);
                ad.setNetworkSourceName("Telnono");
                ad.setMaterial(material);
                // The video URL decides the shape: only one of videoData and nativeAd is set on
                // the ad.
                if (!TextUtils.isEmpty(material.getVideoUrl())) {
                    InterstitialAd2.VideoData videoData = new InterstitialAd2.VideoData();
                    videoData.setTitle(material.getTitle());
                    videoData.setIconUrl(material.getIconUrl());
                    videoData.setVideoUrl(material.getVideoUrl());
                    // The landscape end card comes from the web image and the portrait one from
                    // the native image. Either may be empty, since the loader downloads only
                    // non-empty URLs.
                    videoData.setLandscapeEndCardUrl(material.getWebImageUrl());
                    videoData.setPortraitEndCardUrl(material.getNativeImageUrl());
                    ad.setVideoData(videoData);
                } else {
                    // The native fallback carries only a title and an icon; the material itself is
                    // still set on the ad above.
                    NativeAd2 nativeAd = new NativeAd2();
                    nativeAd.setPlacementId(placementId);
                    nativeAd.setNetworkSourceName("Telnono");
                    nativeAd.setTitle(material.getTitle());
                    nativeAd.setIconUrl(material.getIconUrl());
                    ad.setNativeAd(nativeAd);
                }
                // The ad is registered before the listener hears of it, so a show started from
                // onInterstitialLoadSuccess finds it.
                AdPlacementManager.getInstance().addVideoSourceWithGeneratedId(placementId, ad);
                if (listener != null) {
                    listener.onInterstitialLoadSuccess(ad);
                }
            }

            @Override
            public void onFailed(int code, String message) {
                if (listener != null) {
                    listener.onInterstitialLoadFailed(code, message);
                }
            }
        });
    }

    /**
     * Shows the ad loaded under adId; its video events are tracked through VideoAdController.
     * An unknown id reports error -1 through the controller.
     */
    public void showInterstitial(String adId, InterstitialShowListener listener) {
        InterstitialAd2 ad = adId == null ? null : AdPlacementManager.getInstance().getVideoSource(adId);
        // Only a found ad updates VideoAdController; for an unknown id the controller keeps
        // whatever placement it had before.
        if (ad != null) {
            AdInfo2 adInfo = new AdInfo2();
            adInfo.setAdId(ad.getAdId());
            adInfo.setPlacementId(ad.getPlacementId());
            adInfo.setAdType(ad.getAdType());
            adInfo.setNetworkSourceName(ad.getNetworkSourceName());
            adInfo.setMaterial(ad.getMaterial());
            VideoAdController.getInstance().setPlacement(adInfo);
        }
        // The listener is set on the shared controller before showing and replaces any earlier
        // one, so events go to the listener of the latest call; a null ad is still passed on.
        InterstitialController.getInstance().setListener(listener);
        InterstitialController.getInstance().showInterstitial(getContext(), ad);
    }
}
