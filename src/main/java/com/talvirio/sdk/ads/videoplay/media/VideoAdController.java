/*
 * Keeps one shared controller for a native rewarded video ad. show() clears earlier state, stores
 * the ad, its info and the mediation callback, and launches RewardedVideoActivity. bindActivity
 * then attaches a VideoPlayListener, so player events come back here and set the completed and
 * reward flags. close() later reads those flags to pay the reward, reset per-placement state and
 * report the placement as unavailable. reportEvent maps named playback moments to the tracking URL
 * lists of the current ad's material. All state lives in the singleton, so only one ad is tracked
 * at a time.
 */
package com.talvirio.sdk.ads.videoplay.media;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;

import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.ads.mediation.VideoAdCallback;
import com.talvirio.sdk.analytics.SaProxyRegistry;
import com.talvirio.sdk.common.util.Logger;
import com.talvirio.sdk.ads.rewarded.ui.RewardedVideoActivity;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.core.ad.RewardedVideoAd;
import com.talvirio.sdk.core.callback.LoadListener;
import com.talvirio.sdk.core.listener.RewardedLoadCallback;
import com.talvirio.sdk.core.model.AdInfo2;
import com.talvirio.sdk.core.model.AdMaterial;
import com.talvirio.sdk.core.rewarded.RewardedContext;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.export.listener.OnVideoPlacementAvailableListener;
import com.talvirio.sdk.report.ActionLogReporter;

public class VideoAdController {
    /**
     * Created by the first getInstance call and never replaced afterwards, so every caller shares
     * the fields below.
     */
    private static VideoAdController instance;

    /**
     * Ad info of the ad being shown. It is null after reset until show or setPlacement sets it,
     * and reportEvent returns early while it is null.
     */
    private AdInfo2 placement;
    private RewardedVideoActivity activity;
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Set in show from the launching context's configuration and read back through getOrientation.
     */
    private int orientation = 0;

    private VideoAdCallback mediationListener;
    private OnVideoPlacementAvailableListener placementAvailableListener;


    /**
     * Set only in onVideoComplete, when the configured placement's ad type is 3. close pays the
     * reward and clears the flag, and reset clears it too.
     */
    private boolean rewardGranted = false;
    /**
     * Set when playback reaches the end. close reads it to decide whether to track
     * ad_finish_close.
     */
    private boolean videoCompleted = false;

    private int position = 0;
    /**
     * Chooses which end-card URL list reportEvent sends: 0 sends the main list and any other value
     * sends the alternate list. reset puts it back to 0.
     */
    private int endCardState = 0;

    public static VideoAdController getInstance() {
        if (instance == null) {
            instance = new VideoAdController();
        }
        return instance;
    }

    /**
     * Ends the ad. It finishes the bound activity and reports the close to the mediation callback.
     * If a reward was earned, it reports the configured amount as a string with the placement id
     * and tells the rewarded context. It then resets the type-3 or type-1 placement state to 0 and
     * marks the placement unavailable. Example: a configured reward amount of 10 reaches
     * onVideoAdEvent as "10".
     */
    public void close() {
        if (activity != null) {
            activity.finish();
        }
        if (mediationListener != null) {
            mediationListener.onVideoClose();
        }
        if (rewardGranted) {
            if (mediationListener != null) {
                // The amount comes from the placement configuration held by AdPlacementManager,
                // not from the ad info.
                int amount = AdPlacementManager.getInstance().getPlacement(getPlacement().getPlacementId()).getRewardAmount();
                mediationListener.onVideoAdEvent(String.valueOf(amount), getPlacement().getPlacementId());
            }
            RewardedContext rewardedContext = (RewardedContext) ContextRegistry.get("aiad_rewarded_context");
            if (rewardedContext != null) {
                rewardedContext.onRewardGranted(getPlacement().getPlacementId(), getPlacement());
            }
            // Cleared here so a second close call does not report the reward again.
            rewardGranted = false;
        }

        if (getPlacement().getAdType() == 3) {
            AdPlacementManager.getInstance().setTypeThreeState(getPlacement().getPlacementId(), 0);
        }
        if (getPlacement().getAdType() == 1) {
            AdPlacementManager.getInstance().setTypeOneState(getPlacement().getPlacementId(), 0);
        }
        // Reports the placement as unavailable. loadRewardedAd reports it available again after
        // the next successful load.
        if (placementAvailableListener != null) {
            placementAvailableListener.onVideoPlacementAvailableListener(getPlacement().getPlacementId(),false);
        }
        Logger.debug("NoxVideoController","closeAdContainer---available---placementId:"+getPlacement().getPlacementId()+"---available:false");
        // Only a close that follows a full playback is tracked as ad_finish_close.
        if(videoCompleted){
            SaProxyRegistry
                    .getInstance().trackEvent(getPlacement().getPlacementId(), "ad_finish_close");
        }

    }

    /**
     * Shows a loaded own-network rewarded video in RewardedVideoActivity: adInfo carries the
     * placement, type and material used for tracking, close and reward; callback hears the video
     * events. The screen keeps the app's current orientation (1 portrait, 0 landscape).
     */
    public void show(Context context, RewardedVideoAd ad, AdInfo2 adInfo, VideoAdCallback callback) {
        // Drops the flags, references and bound activity of any earlier ad before the new one is
        // stored.
        reset();
        this.rewardedVideoAd = ad;
        this.placement = adInfo;
        this.mediationListener = callback;
        this.orientation = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 1 : 0;
        Intent intent = new Intent(context, RewardedVideoActivity.class);
        // The context may not be an Activity, and starting an activity from a non-activity context
        // requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Makes adInfo the ad whose tracking URLs reportEvent sends (the interstitial screen reports
     * through here).
     */
    public void setPlacement(AdInfo2 adInfo) {
        this.placement = adInfo;
    }

    public RewardedVideoAd getRewardedVideoAd() {
        return rewardedVideoAd;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Stores the activity so close can finish it. It also installs a listener that turns the
     * activity's player events into flag changes, tracking and mediation callbacks.
     */
    public void bindActivity(RewardedVideoActivity adShowActivity) {
        this.activity = adShowActivity;
        this.activity.setListener(new VideoPlayListener() {
            @Override
            public void onVideoComplete(String path, float duration, Bitmap lastFrame) {
                // Set before the reward check, so close tracks a finished-video close even for
                // placements that grant no reward.
                videoCompleted = true;
                PlacementEntity placementEntity = AdPlacementManager.getInstance().getPlacement(getPlacement().getPlacementId());
                // A placement missing from AdPlacementManager, or one of another ad type, leaves
                // rewardGranted false.
                if(placementEntity != null && placementEntity.getAdType() == 3) {
                    // The reward is only granted after the video has been played to the end
                    rewardGranted = true;
                }
                if (mediationListener != null) {
                    mediationListener.onVideoFinish();
                }

            }

            @Override
            public void onVideoProgress(String path, float position) {
            }

            @Override
            public void onVideoTimeChanged(float currentTime, float totalTime) {

            }

            @Override
            public void onVideoError(int errorCode, String errorMsg) {
                if (mediationListener != null) {
                    mediationListener.onVideoError(errorCode, errorMsg);
                }
            }

            @Override
            public void onVideoPlaying() {
                if (mediationListener != null) {
                    mediationListener.onVideoPlaying();
                }
            }

            @Override
            public void onVideoStart() {
                AdSdkFacade.getInstance().trackAdClose(getPlacement());
                SaProxyRegistry.getInstance().trackEvent(getPlacement().getPlacementId(), "start");
                if (mediationListener != null) {
                    mediationListener.onVideoStart();
                }
            }

        });
    }

    public void setPlacementAvailableListener(OnVideoPlacementAvailableListener listener) {
        this.placementAvailableListener = listener;
    }

    /**
     * Sends the tracking URLs that the current ad's material lists for one named event, and
     * ignores unknown names. For example, "midpoint" sends getMidpointUrls. Calls made before show
     * or after reset do nothing, because the ad info or its material is null.
     */
    public void reportEvent(String type) {
        Logger.debug("NoxVideoController", "reportEvent---" + type + "===call time:" + System.currentTimeMillis());
        if (getPlacement() == null || getPlacement().getMaterial() == null) return;
        AdMaterial material = getPlacement().getMaterial();

        switch (type) {
            case "start":
                Logger.debug("NoxVideoController", "report point:" + material.getStartUrls());
                ActionLogReporter.getInstance().reportTrackingUrls(material.getStartUrls());
                break;
            case "firstQuartile":
                Logger.debug("NoxVideoController", "report point:" + material.getFirstQuartileUrls());
                ActionLogReporter.getInstance().reportTrackingUrls(material.getFirstQuartileUrls());
                break;
            case "midpoint":
                Logger.debug("NoxVideoController", "report point:" + material.getMidpointUrls());
                ActionLogReporter.getInstance().reportTrackingUrls(material.getMidpointUrls());
                break;
            case "thirdQuartile":
                Logger.debug("NoxVideoController", "report point:" + material.getThirdQuartileUrls());
                ActionLogReporter.getInstance().reportTrackingUrls(material.getThirdQuartileUrls());
                break;
            case "complete":
                Logger.debug("NoxVideoController", "report point:" + material.getCompleteUrls());
                ActionLogReporter.getInstance().reportTrackingUrls(material.getCompleteUrls());
                break;
            case "close":
                Logger.debug("NoxVideoController", "report point:" + material.getCloseUrls());
                ActionLogReporter.getInstance().reportTrackingUrls(material.getCloseUrls());
                break;
            case "mute":
                Logger.debug("NoxVideoController", "report point:" + material.getMuteUrls());
                ActionLogReporter.getInstance().reportTrackingUrls(material.getMuteUrls());
                break;
            case "unmute":
                Logger.debug("NoxVideoController", "report point:" + material.getUnmuteUrls());
                ActionLogReporter.getInstance().reportTrackingUrls(material.getUnmuteUrls());
                break;
            case "creativeEndCardView":
                // With endCardState 0 the main end-card view URLs are sent; any other value sends
                // the alternate list.
                if (endCardState == 0) {
                    Logger.debug("NoxVideoController", "report point:" + material.getEndCardViewUrls());
                    ActionLogReporter.getInstance().reportTrackingUrls(material.getEndCardViewUrls());
                } else {
                    Logger.debug("NoxVideoController", "report point:" + material.getAltEndCardViewUrls());
                    ActionLogReporter.getInstance().reportTrackingUrls(material.getAltEndCardViewUrls());
                }
                break;
            case "creativeView":
                Logger.debug("NoxVideoController", "report point:" + material.getCreativeViewUrls());
                ActionLogReporter.getInstance().reportTrackingUrls(material.getCreativeViewUrls());
                break;
            case "skip":
                Logger.debug("NoxVideoController", "report point:" + material.getSkipUrls());
                ActionLogReporter.getInstance().reportTrackingUrls(material.getSkipUrls());
                break;
            default:
                break;
        }
    }

    public AdInfo2 getPlacement() {
        return placement;
    }

    /**
     * Asks the rewarded context registered as aiad_rewarded_context to load placementId. The
     * result is relayed to callback, which may be null. On success the loaded placement is also
     * reported as available, the counterpart of the false report in close.
     */
    public void loadRewardedAd(final String placementId, final RewardedLoadCallback callback) {
        RewardedContext rewardedContext = (RewardedContext) ContextRegistry.get("aiad_rewarded_context");
        rewardedContext.loadAd(placementId, new LoadListener() {
            @Override
            public void onLoadFailed(int errors, String errormsg) {
                if(callback != null){
                    callback.onLoadFailed(errors, errormsg);
                }
            }

            @Override
            public void onLoadSuccess(AdInfo2 adInfo2) {
                if(callback != null){
                    callback.onLoadSuccess(adInfo2);
                }
                if (placementAvailableListener != null) {
                    Logger.debug("NoxVideoController", "fullscreenloadsucces change");
                    // Uses the placement id of the loaded ad, not the requested placementId.
                    placementAvailableListener.onVideoPlacementAvailableListener(adInfo2.getPlacementId(), true);
                }
            }
        });
        rewardedContext.loadAd(placementId, false, true);
    }

    public int getEndCardState() {
        return endCardState;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Forwards a click on the ad to the mediation callback, the SDK facade and the rewarded
     * context. Unlike onBannerClick, it sends no banner_click analytics event.
     */
    public void onAdClick() {
        if (mediationListener != null) {
            mediationListener.onVideoClick();
        }
        AdSdkFacade.getInstance().trackAdImpression(getPlacement());
        RewardedContext rewardedContext = (RewardedContext) ContextRegistry.get("aiad_rewarded_context");
        rewardedContext.onAdClicked(getPlacement());
    }

    /**
     * Returns the controller to idle. placementAvailableListener is not cleared, so it stays set
     * across ads.
     */
    public void reset() {
        placement = null;
        activity = null;
        rewardedVideoAd = null;
        mediationListener = null;
        rewardGranted = false;
        videoCompleted = false;
        position = 0;
        endCardState = 0;
    }

    /**
     * Follows the same path as onAdClick, plus a banner_click analytics event for the placement.
     */
    public void onBannerClick() {
        if (mediationListener != null) {
            mediationListener.onVideoClick();
        }
        AdSdkFacade.getInstance().trackAdImpression(getPlacement());
        SaProxyRegistry
                .getInstance().trackEvent(getPlacement().getPlacementId(), "banner_click");
        RewardedContext rewardedContext = (RewardedContext) ContextRegistry.get("aiad_rewarded_context");
        rewardedContext.onAdClicked(getPlacement());
    }
}
