/*
 * Loads own-network rewarded video ads through TelnonoAdLoader and keeps them in three places: the
 * AdPlacementManager placement source and two maps keyed by a generated ad id. loadAd reports to
 * the LoadListener that the two-argument loadAd registered per placement, so results for an
 * unregistered placement are dropped, while loadRewardedVideo reports to the listener it is given
 * and stores the ad for showVideo. showVideo removes the ad from both maps and picks the web
 * template controller when a template URL is cached, else VideoAdController. Clicks and rewards
 * are recorded through SaProxyRegistry.
 */
package com.talvirio.sdk.core.rewarded;

import android.content.Context;

import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.ads.mediation.AbstractAdapter;
import com.talvirio.sdk.ads.mediation.VideoAdCallback;
import com.talvirio.sdk.ads.videoplay.media.VideoAdController;
import com.talvirio.sdk.ads.videoplay.web.VideoWebController;
import com.talvirio.sdk.analytics.SaProxyRegistry;
import com.talvirio.sdk.common.util.Logger;
import com.talvirio.sdk.context.base.BaseContext;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.core.ad.RewardedVideoAd;
import com.talvirio.sdk.core.cache.CacheManager;
import com.talvirio.sdk.core.cache.TelnonoAdLoader;
import com.talvirio.sdk.core.callback.LoadListener;
import com.talvirio.sdk.core.listener.DeepLinkCallback;
import com.talvirio.sdk.core.listener.RewardedVideoLoadListener;
import com.talvirio.sdk.core.model.AdInfo2;
import com.talvirio.sdk.core.model.AdMaterial;
import com.talvirio.sdk.export.listener.OnVideoPlacementAvailableListener;
import com.talvirio.sdk.util.AppUtils;
import com.talvirio.sdk.util.HashUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Rewarded sub-context of MainContext (key "aiad_rewarded_context"): loads the video ads of the
 * SDK's own network (placement types 1 video and 3 rewarded) and shows them, in the web video
 * template screen when a template is cached, else in RewardedVideoActivity. A loaded ad is kept
 * as AdInfo2 (placement source) and, for the Telnono adapter, as RewardedVideoAd under the same
 * generated ad id.
 */
public class RewardedContext extends BaseContext {
    private static final String TAG = "RewardedContext";

    /**
     * One loader shared by every request of this context, from both load paths.
     */
    private final TelnonoAdLoader loader = new TelnonoAdLoader();
    /**
     * One listener per placement; registering again replaces the earlier listener.
     */
    private final Map<String, LoadListener> loadListeners = new HashMap<>();
    /**
     * Filled only by loadRewardedVideo and emptied by showVideo, always together with loadedVideos
     * under the same ad id.
     */
    private final Map<String, AdInfo2> loadedAds = new HashMap<>();
    private final Map<String, RewardedVideoAd> loadedVideos = new HashMap<>();
    /**
     * Told that a placement has an ad after each successful load of either path; may be null.
     */
    private OnVideoPlacementAvailableListener videoPlacementListener;

    public RewardedContext(MainContext parent, Context context) {
        super(parent, context);
    }

    public void setVideoPlacementListener(OnVideoPlacementAvailableListener listener) {
        this.videoPlacementListener = listener;
    }

    /**
     * Registers the listener the loads of the placement report to.
     */
    public void loadAd(String placementId, LoadListener listener) {
        // Only registers the listener; no request starts here.
        loadListeners.put(placementId, listener);
    }

    /**
     * Loads an ad for the placement and reports to the listener given to loadAd. Without force,
     * an ad already loaded for the placement is reported at once; with retryOnFailure, a failed
     * load is tried again 30 s later.
     */
    public void loadAd(final String placementId, final boolean retryOnFailure, boolean force) {
        // A cached placement source is reported without any network request unless force is set.
        AdInfo2 cached = AdPlacementManager.getInstance().getRewardedSource(placementId);
        if (!force && cached != null) {
            notifyLoaded(placementId, cached);
            return;
        }
        request(placementId, new TelnonoAdLoader.Callback() {
            @Override
            public void onLoaded(AdMaterial material) {
                // A success cancels any retry still scheduled for the placement.
                AdPlacementManager.getInstance().cancelAdRetry(placementId);
                // createAdInfo also records the new AdInfo2 with AdPlacementManager as the
                // placement's source.
                notifyLoaded(placementId, createAdInfo(placementId, material));
            }

            @Override
            public void onFailed(int code, String message) {
                Logger.debug(TAG, "loadAd failed pid:" + placementId + ",code:" + code + ",message:" + message);
                // Failures reach only the registered listener; the placement listener is never
                // told a placement has no ad.
                LoadListener listener = loadListeners.get(placementId);
                if (listener != null) {
                    listener.onLoadFailed(code, message);
                }
                if (retryOnFailure) {
                    AdPlacementManager.getInstance().scheduleAdRetry(placementId);
                }
            }
        });
    }

    /**
     * Reports to the placement's LoadListener, then tells the placement listener the placement is
     * available; either may be missing.
     */
    private void notifyLoaded(String placementId, AdInfo2 adInfo) {
        LoadListener listener = loadListeners.get(placementId);
        if (listener != null) {
            listener.onLoadSuccess(adInfo);
        }
        if (videoPlacementListener != null) {
            videoPlacementListener.onVideoPlacementAvailableListener(placementId, true);
        }
    }

    /**
     * Loads an ad for the Telnono adapter; the RewardedVideoAd handed back is shown by its ad id.
     */
    public void loadRewardedVideo(final String placementId, AbstractAdapter adapter, final RewardedVideoLoadListener listener) {
        // Unlike loadAd, there is no cached-source shortcut and no retry; each call makes a new
        // request.
        request(placementId, new TelnonoAdLoader.Callback() {
            @Override
            public void onLoaded(AdMaterial material) {
                // One generated id ties the AdInfo2, the RewardedVideoAd and both map entries
                // together.
                AdInfo2 adInfo = createAdInfo(placementId, material);
                RewardedVideoAd ad = new RewardedVideoAd();
                ad.setAdId(adInfo.getAdId());
                ad.setPlacementId(placementId);
                ad.setAdType(adInfo.getAdType());
                ad.setNetworkSourceName("Telnono");
                // The same material object is shared by both views of the ad.
                ad.setMaterial(material);
                loadedAds.put(ad.getAdId(), adInfo);
                loadedVideos.put(ad.getAdId(), ad);
                // Registered with AdPlacementManager under the ad id, in addition to the placement
                // source that createAdInfo adds.
                AdPlacementManager.getInstance().addRewardedVideoAdSource(ad.getAdId(), ad);
                if (listener != null) {
                    listener.onLoadSuccess(ad);
                }
                if (videoPlacementListener != null) {
                    videoPlacementListener.onVideoPlacementAvailableListener(placementId, true);
                }
            }

            @Override
            public void onFailed(int code, String message) {
                // No retry and no placement listener call on failure.
                if (listener != null) {
                    listener.onLoadFailed(code, message);
                }
            }
        });
    }

    /**
     * Shows the ad loaded under adId once; an unknown id reports error 2004.
     */
    public void showVideo(String adId, VideoAdCallback callback) {
        // Both entries are removed before the check, so each ad can be shown once; a second
        // showVideo with the same id gets 2004.
        AdInfo2 adInfo = adId == null ? null : loadedAds.remove(adId);
        RewardedVideoAd ad = adId == null ? null : loadedVideos.remove(adId);
        if (adInfo == null || ad == null) {
            if (callback != null) {
                callback.onVideoError(2004, "no ad to show");
            }
            return;
        }
        Context context = getContext();
        // The placement listener is handed to VideoAdController before either branch, so it is set
        // even when the web controller shows the ad.
        VideoAdController.getInstance().setPlacementAvailableListener(videoPlacementListener);
        // A cached template URL selects the web template screen, which takes only the AdInfo2;
        // otherwise VideoAdController gets both objects.
        if (CacheManager.getInstance().getTemplateUrl(context) != null) {
            VideoWebController.getInstance().show(context, adInfo, callback, videoPlacementListener);
        } else {
            VideoAdController.getInstance().show(context, ad, adInfo, callback);
        }
    }

    /**
     * The user earned the reward of the ad's placement.
     */
    public void onRewardGranted(String placementId, AdInfo2 adInfo) {
        // adInfo is not used; the reward is recorded by placement only.
        markRewarded(placementId);
    }

    /**
     * Records a reward earned on the placement (own or mediated ad).
     */
    public void markRewarded(String placementId) {
        Logger.debug(TAG, "rewarded pid:" + placementId);
        // Only logs and tracks a "rewarded" event; nothing else happens here.
        SaProxyRegistry.getInstance().trackEvent(placementId, "rewarded");
    }

    /**
     * A click on a shown ad: opens its click URL (deep link, store or browser).
     */
    public void onAdClicked(final AdInfo2 adInfo) {
        if (adInfo == null) {
            return;
        }
        SaProxyRegistry.getInstance().trackEvent(adInfo.getPlacementId(), "click");
        // Prefers the current context when there is one, else falls back to the base context.
        Context context = getCurrentContext() != null ? getCurrentContext() : getContext();
        // The open outcome is only logged in both cases.
        AppUtils.openAsync(context, adInfo, new DeepLinkCallback() {
            @Override
            public void openSuccess() {
                Logger.debug(TAG, "open click url success pid:" + adInfo.getPlacementId());
            }

            @Override
            public void openFailed(int errorCode, String errorMessage) {
                Logger.debug(TAG, "open click url failed pid:" + adInfo.getPlacementId() + ",code:" + errorCode + ",message:" + errorMessage);
            }
        });
    }

    private void request(String placementId, TelnonoAdLoader.Callback callback) {
        // Both load paths go through here, so they share the loader, context and app info.
        loader.load(getContext(), getAppInfo(), placementId, callback);
    }

    /**
     * The placement source of a loaded ad: its type is the placement's (1 video, 3 rewarded).
     */
    private AdInfo2 createAdInfo(String placementId, AdMaterial material) {
        AdInfo2 adInfo = new AdInfo2();
        // The id hashes the placement id joined with the current milliseconds, for example "p1" at
        // 1000 gives the input "p11000"; two loads of one placement in the same millisecond get
        // the same id, and the later one overwrites the earlier in the maps.
        adInfo.setAdId(HashUtils.hash(placementId + System.currentTimeMillis()));
        adInfo.setPlacementId(placementId);
        // The type comes from the placement's configuration, not from the server answer.
        adInfo.setAdType(AdPlacementManager.getInstance().getAdType(placementId));
        adInfo.setNetworkSourceName("Telnono");
        adInfo.setMaterial(material);
        // Called on every creation, from both load paths.
        AdPlacementManager.getInstance().addRewardedVideoSource(placementId, adInfo);
        return adInfo;
    }
}
