/*
 * Turns ad actions into two kinds of network calls: GET hits on the ad's own tracker URLs, then
 * one action-log post with app, device and ad identifiers. reportAdAction looks up the placement's
 * ad type to find the loaded ad in AdPlacementManager, then picks the tracker list by action type
 * (2001 for impressions, 2002 for clicks). Both kinds of call go through the ActionLogContext
 * registered under "aiad_action_log_context". setBaseContext must run before any log entity is
 * built.
 */
package com.talvirio.sdk.report;

import android.text.TextUtils;

import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.context.base.BaseContext;
import com.talvirio.sdk.core.ad.AdBase;
import com.talvirio.sdk.core.model.AdInfo2;
import com.talvirio.sdk.core.model.AdMaterial;
import com.talvirio.sdk.core.ad.BannerAd;
import com.talvirio.sdk.core.ad.InterstitialAd2;
import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.core.ad.RewardedVideoAd;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.entity.SDKActionLogRequestEntity;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.common.util.Logger;
import com.talvirio.sdk.utils.AppInfoUtils;
import com.talvirio.sdk.utils.DeviceUtils;
import com.talvirio.sdk.utils.UserInfoUtils;

import java.util.ArrayList;
import java.util.List;

public class ActionLogReporter {
    private static ActionLogReporter instance;

    /**
     * The instance is created on the first call and reused after that.
     */
    public static ActionLogReporter getInstance() {
        if (instance == null) {
            instance = new ActionLogReporter();
        }
        return instance;
    }

    /**
     * A null tracker list passes on to reportTrackingUrls, which then sends nothing. Any action
     * type other than 2001 or 2002 returns before any request.
     */
    private void trackImageAdUrls(int actionType, BannerAd ad) {
        ArrayList<String> trackingTemplates = null;
        switch (actionType) {
            case 2001:
                trackingTemplates = ad.getImptrackers();
                break;
            case 2002:
                trackingTemplates = ad.getClickTrackings();
                break;
            default:
                return;
        }
        reportTrackingUrls(trackingTemplates);
    }

    /**
     * The VAST material's trackers take precedence over the native ad's. When neither is present,
     * or the action type is not 2001 or 2002, no URL is hit.
     */
    private void trackVastAdUrls(int actionType, InterstitialAd2 ad) {
        ArrayList<String> trackingTemplates = null;
        switch (actionType) {
            case 2001:
                if (ad.getMaterial() != null) {
                    trackingTemplates = ad.getMaterial().getImpressionTrackers();
                } else if (ad.getNativeAd() != null) {
                    trackingTemplates = ad.getNativeAd().getImptrackers();
                } else {
                    return;
                }
                break;
            case 2002:
                if (ad.getMaterial() != null) {
                    trackingTemplates = ad.getMaterial().getClickTrackers();
                } else if (ad.getNativeAd() != null) {
                    trackingTemplates = ad.getNativeAd().getClickTrackers();
                } else {
                    return;
                }
                break;
            default:
                return;
        }
        reportTrackingUrls(trackingTemplates);
    }

    /**
     * Each list is logged before it is sent, so the log shows even a null or empty list that then
     * produces no requests.
     */
    private void trackNativeAdUrls(int actionType, NativeAd2 ad) {
        ArrayList<String> trackingTemplates = null;
        switch (actionType) {
            case 2001:
                Logger.log("ActionLog", "native impression:" + ad.getImptrackers());

                trackingTemplates = ad.getImptrackers();
                break;
            case 2002:
                Logger.log("ActionLog", "native click:" + ad.getClickTrackers());

                trackingTemplates = ad.getClickTrackers();

                break;
            default:
                return;
        }
        reportTrackingUrls(trackingTemplates);
    }

    /**
     * Impressions are skipped when the impression list is null. Clicks are skipped when the
     * click list is null or empty.
     */
    private void trackRtbAdUrls(int actionType, AdMaterial ad) {
        ArrayList<String> trackingTemplates = null;
        switch (actionType) {
            case 2001:
                Logger.log("ActionLog", "RTB impression:" + ad.getImpressionTrackers());

                // An empty but non-null impression list still reaches reportTrackingUrls, which
                // sends nothing for it.
                if (ad.getImpressionTrackers() == null) {
                    return;
                }
                trackingTemplates = ad.getImpressionTrackers();
                break;
            case 2002:
                Logger.log("ActionLog", "RTB click:" + ad.getClickTrackers());

                if (ad.getClickTrackers() == null || ad.getClickTrackers().size() == 0) {
                    return;
                }
                trackingTemplates = ad.getClickTrackers();
                break;
            default:
                return;
        }
        reportTrackingUrls(trackingTemplates);
    }

    /**
     * The shared fields come from baseContext, so setBaseContext must have been called first. With
     * baseContext unset, the first getAppInfo call throws.
     */
    private SDKActionLogRequestEntity buildBaseActionLog() {
        SDKActionLogRequestEntity logRequestEntity = new SDKActionLogRequestEntity();
        logRequestEntity.setToken(baseContext.getAppInfo().getToken());
        logRequestEntity.setAppkey(baseContext.getAppInfo().getAppkey());
        logRequestEntity.setPlatform("android");
        logRequestEntity.setVer("4.2.9.0");
        logRequestEntity.setDevice(DeviceUtils.getDeviceEntity(baseContext.getContext()));
        logRequestEntity.setUserInfo(UserInfoUtils.getUserInfo(baseContext.getContext()));
        logRequestEntity.setAppInfo(AppInfoUtils.getAppInfo(baseContext.getContext()));
        return logRequestEntity;
    }

    private BaseContext baseContext;

    /**
     * Returns null for a null ad. Otherwise it adds the placement, impression and bid-request ids
     * to the base fields.
     */
    public SDKActionLogRequestEntity buildRtbActionLog(RewardedVideoAd ad) {
        if (ad == null) {
            return null;
        }
        SDKActionLogRequestEntity logRequestEntity = buildBaseActionLog();
        logRequestEntity.setPlacementId(ad.getPlacementId());
        logRequestEntity.setImpid(ad.getImpId());
        logRequestEntity.setBidRequestId(ad.getBidRequestId());
        return logRequestEntity;
    }

    /**
     * Builds the same fields as buildRtbActionLog, but reads them from an AdInfo2.
     */
    public SDKActionLogRequestEntity buildWaterfallActionLog(AdInfo2 ad) {
        if (ad == null) {
            return null;
        }
        SDKActionLogRequestEntity logRequestEntity = buildBaseActionLog();
        logRequestEntity.setPlacementId(ad.getPlacementId());
        logRequestEntity.setImpid(ad.getImpId());
        logRequestEntity.setBidRequestId(ad.getBidRequestId());
        return logRequestEntity;
    }

    /**
     * Tracker URLs are fired before the action-log post. Any early return skips both.
     */
    public void reportAdAction(int actionType, AdBase ad) {
        SDKActionLogRequestEntity logRequestEntity = buildBaseActionLog();
        if (logRequestEntity == null) {
            return;
        }
        // Without an ad or a placement id there is nothing to look up, so nothing is reported.
        if (ad == null || TextUtils.isEmpty(ad.getPlacementId())) {
            return;
        }
        String placementId = ad.getPlacementId();
        logRequestEntity.setPlacementId(placementId);
        // The placement must be known to AdPlacementManager, and its adType decides which cache
        // holds the loaded ad.
        PlacementEntity placementEntity = AdPlacementManager.getInstance().getPlacement(placementId);
        if (placementEntity == null) {
            return;
        }
        int placementAdType = placementEntity.getAdType();
        AdBase adBase = null;
        // Type 3 reads the rewarded video by placement id. Types 2, 4 and 5 look up by ad id
        // instead.
        if (placementAdType == 3) {
            RewardedVideoAd adSource = AdPlacementManager.getInstance().getRewardedVideoAdSource(placementId);
            adBase = adSource;
            if (adSource == null || adSource.getMaterial() == null) {
                return;
            }
            trackRtbAdUrls(actionType, adSource.getMaterial());

            logRequestEntity.setImpid(adBase.getImpId());
            logRequestEntity.setBidRequestId(adBase.getBidRequestId());
        } else if (placementAdType == 2) {
            NativeAd2 adSource = AdPlacementManager.getInstance().getCurrentNative(ad.getAdId());
            adBase = adSource;
            if (adSource == null) {
                return;
            }
            trackNativeAdUrls(actionType, adSource);

            logRequestEntity.setImpid(adBase.getImpId());
            logRequestEntity.setBidRequestId(adBase.getBidRequestId());
        } else if (placementAdType == 1) {
            // Type 1 is looked up by placement id, like type 3, and also needs a material for its
            // tracker lists.
            AdInfo2 adSource = AdPlacementManager.getInstance().getRewardedSource(placementId);
            adBase = adSource;
            if (adSource == null || adSource.getMaterial() == null) {
                return;
            }
            trackRtbAdUrls(actionType, adSource.getMaterial());

            logRequestEntity.setImpid(adBase.getImpId());
            logRequestEntity.setBidRequestId(adBase.getBidRequestId());
        } else if (placementAdType == 4) {
            // A native loaded under a banner placement is stored as a native (addNativeSource).
            BannerAd adSource = AdPlacementManager.getInstance().getCachedBanner(ad.getAdId());
            NativeAd2 nativeAd = AdPlacementManager.getInstance().getCurrentNative(ad.getAdId());
            // When both a banner and a native are cached under the ad id, the banner wins and only
            // its trackers are hit.
            adBase = adSource != null ? adSource : nativeAd;
            if (adBase == null) {
                return;
            }
            if (adSource != null) {
                trackImageAdUrls(actionType, adSource);
            } else {
                trackNativeAdUrls(actionType, nativeAd);
            }

            logRequestEntity.setImpid(adBase.getImpId());
            logRequestEntity.setBidRequestId(adBase.getBidRequestId());
        } else if (placementAdType == 5) {
            // trackVastAdUrls picks the trackers from this source's material, or from its native
            // ad when there is no material.
            InterstitialAd2 adSource = AdPlacementManager.getInstance().getVideoSource(ad.getAdId());
            adBase = adSource;
            if (adSource == null) {
                return;
            }
            trackVastAdUrls(actionType, adSource);

            logRequestEntity.setImpid(adBase.getImpId());
            logRequestEntity.setBidRequestId(adBase.getBidRequestId());
        }
        // An adType outside 1–5 matches no branch. The log is then still posted, but carries only
        // the base fields and placement id, and no tracker is hit.
        Logger.log("ActionLog", "reportExternalAction  call");
        // When no context is registered under this key, the action log is dropped silently.
        ActionLogContext actionLogContext = (ActionLogContext) ContextRegistry.get("aiad_action_log_context");
        if (actionLogContext != null) {
            actionLogContext.reportAction(actionType, logRequestEntity);
        }
    }

    public void setBaseContext(BaseContext baseContext) {
        this.baseContext = baseContext;
    }

    /**
     * Each URL becomes its own GET request, so a URL listed twice is hit twice. A null or empty
     * list, or a missing context, sends nothing.
     */
    public void reportTrackingUrls(List<String> urls) {
        ActionLogContext actionLogContext = (ActionLogContext) ContextRegistry.get("aiad_action_log_context");
        if (urls != null && !urls.isEmpty()) {
            for (String trackingUrl : urls) {
                if (actionLogContext != null) {
                    actionLogContext.reportUrl(trackingUrl);
                }
            }
        }
    }
}
