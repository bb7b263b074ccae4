/*
 * Tracks ad revenue for analytics through reportRevenue. That method fills in a default currency
 * and clamps negative revenue. It logs impression events and stores an eCPM for some placements.
 * It then feeds two running totals kept in preferences before calling the listener. revenueCache
 * lives within a window of getRevenueSummaryTime days and fires one event per top threshold it
 * crosses. revenueCache3 fires a total-revenue event and restarts at zero whenever it reaches the
 * report threshold.
 */
package com.talvirio.sdk.core;

import android.content.Context;
import android.text.TextUtils;

import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.analytics.AnalyticsTracker;
import com.talvirio.sdk.cache2.RemoteConfigManager;
import com.talvirio.sdk.core.ad.AdBase;
import com.talvirio.sdk.export.listener.OnAdRevenueListener;
import com.talvirio.sdk.log.SdkLog;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.utils.PreferenceUtils;

/**
 * Caches ad revenue and reports it once it crosses the configured thresholds
 */
public class RevenueTracker {

    private static RevenueTracker instance;

    public static RevenueTracker getInstance() {
        if (instance == null) {
            instance = new RevenueTracker();
        }
        return instance;
    }

    private OnAdRevenueListener revenueListener;

    private void reportThresholds(float cacheRevenue, float currentRevenue) {
        SdkLog.logWarn("FirebaseLog", "cacheRevenue:" + cacheRevenue + ",currentRevenue:" + currentRevenue);
        double[] topThresholds = RemoteConfigManager.getInstance().getRevenueTopThresholds();
        if (topThresholds == null) {
            return;
        }
        double revenueThreshold;
        String eventKey = null;
        String[] adjustToken = AdSdkFacade.getInstance().getConfig().getAdInfo();
        // An index counts as crossed when its threshold lies above the old total and at or below
        // the new one, so one payment can cross several: with thresholds [0.1, 0.2], 0.05 to 0.25
        // fires both, 0.15 to 0.25 only index 1.
        for (int i = 0, length = topThresholds.length; i < length; i++) {
            revenueThreshold = topThresholds[i];
            if (cacheRevenue < revenueThreshold && currentRevenue >= revenueThreshold) {
                SdkLog.logWarn("FirebaseLog", "log cacheRevenue:" + cacheRevenue + ",currentRevenue:" + currentRevenue + ",revenueThreshold:" + revenueThreshold);
                switch (i) {
                    case 0:
                        eventKey = "AdLTV_OneDay_Top50Percent";
                        break;
                    case 1:
                        eventKey = "AdLTV_OneDay_Top40Percent";
                        break;
                    case 2:
                        eventKey = "AdLTV_OneDay_Top30Percent";
                        break;
                    case 3:
                        eventKey = "AdLTV_OneDay_Top20Percent";
                        break;
                    case 4:
                        eventKey = "AdLTV_OneDay_Top10Percent";
                        break;
                }
                // The Adjust token at the same index is logged only when the configured array
                // reaches that index.
                if (adjustToken != null && adjustToken.length > i) {
                    AnalyticsTracker.getInstance().logAdjustEvent(adjustToken[i]);
                }
                AnalyticsTracker.getInstance().logCustomRevenue(eventKey, currentRevenue, revenueThreshold);
            }
        }
    }

    private void checkCacheWindow(Context context) {

        // A stored start of 0 means no window has begun, so the cache resets and a window starts
        // now.
        long cacheStime = PreferenceUtils.getLong(context, "revenueCacheStartTime", 0);
        boolean resetCache = true;
        if (cacheStime != 0) {
            // Converts days to milliseconds; with 1 day and a start at T, a payment before T+24h
            // keeps the total and one at T+24h or later resets it.
            long windowTime = RemoteConfigManager.getInstance().getRevenueSummaryTime() * 24 * 60 * 60 * 1000L;
            long cha = System.currentTimeMillis() - (cacheStime + windowTime);
            if (cha < 0) {
                resetCache = false;
            } else {
                SdkLog.logWarn("FirebaseLog", "is over time");
            }
        }
        if (resetCache) {
            resetRevenueCache(context);
        }

    }

    private void recordRevenue(AdBase adBase) {
        if (adBase == null) {
            return;
        }

        MainContext sdk = (MainContext) ContextRegistry.getMainContext();

        if (sdk == null) {
            return;
        }

        Context mContext = sdk.getContext();

        if (mContext == null) {
            return;
        }
        double currentRevenue = adBase.getRevenue();
        SdkLog.logWarn("FirebaseLog", "record revenue :" + currentRevenue);
        // Returns before the window check, so non-positive revenue neither adds to the total nor
        // starts a window.
        if (currentRevenue <= 0) {
            return;
        }
        //Reset the cache once its time window has passed
        this.checkCacheWindow(mContext);

        // Read after the window check, so an expired total is already 0 and threshold crossings
        // are judged from a fresh total; the double revenue is narrowed to float for storage.
        float lastRevenue = PreferenceUtils.getFloat(mContext, "revenueCache", 0);
        float newRevenue = (float) (lastRevenue + currentRevenue);
        PreferenceUtils.putFloat(mContext, "revenueCache", newRevenue);
        reportThresholds(lastRevenue, newRevenue);
    }

    private void resetRevenueCache(Context context) {
        // Only the windowed total is reset; revenueCache3 is untouched.
        PreferenceUtils.putFloat(context, "revenueCache", 0);
        PreferenceUtils.putLong(context, "revenueCacheStartTime", System.currentTimeMillis());
    }

    private void recordSecondaryRevenue(AdBase adBase) {
        if (adBase == null) {
            return;
        }

        MainContext sdk = (MainContext) ContextRegistry.getMainContext();

        if (sdk == null) {
            return;
        }

        Context mContext = sdk.getContext();

        if (mContext == null) {
            return;
        }

        double currentRevenue = adBase.getRevenue();
        SdkLog.logWarn("FirebaseLog", "record revenue3 :" + currentRevenue);
        // This total has no time window and no positive check; reportRevenue has already clamped
        // negatives to 0.
        float lastRevenue = PreferenceUtils.getFloat(mContext, "revenueCache3", 0);
        float newRevenue = (float) (lastRevenue + currentRevenue);
        //report
        double remoteThreshold = RemoteConfigManager.getInstance().getRevenueReportThreshold();
        if (remoteThreshold <= 0) {
            remoteThreshold = 0.01;
        }
        // With threshold 0.05, a stored 0.04 plus 0.02 gives 0.06, which is logged and the total
        // set to 0; the excess is not carried over.
        if (newRevenue >= remoteThreshold) {
            PreferenceUtils.putFloat(mContext, "revenueCache3", 0);
            AnalyticsTracker.getInstance().logTotalAdsRevenue(newRevenue, remoteThreshold);
        } else {
            PreferenceUtils.putFloat(mContext, "revenueCache3", newRevenue);
        }
    }


    public void setRevenueListener(OnAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void reportRevenue(AdBase adBase) {
        if (adBase == null) {
            return;
        }
        if (TextUtils.isEmpty(adBase.getCurrency())) {
            // Defaults come first so every later logger and the listener see a currency and
            // non-negative revenue.
            adBase.setCurrency("USD");
        }
        if (adBase.getRevenue() < 0) {
            adBase.setRevenue(0);
        }
        AnalyticsTracker.getInstance().logAdImpressionRevenue(adBase);
        AnalyticsTracker.getInstance().logAdjustImpression(adBase);
        String placementId = adBase.getPlacementId();
        if (!TextUtils.isEmpty(placementId) && RemoteConfigManager.getInstance().isUserLayerEnable(placementId) && "AppLovinMediation".equals(adBase.getNetworkSourceName())) {
            MainContext sdk = (MainContext) ContextRegistry.getMainContext();
            if (sdk == null) {
                // These returns leave reportRevenue entirely, skipping both totals and the
                // listener when the main context or its Context is missing.
                return;
            }
            Context mContext = sdk.getContext();
            if (mContext == null) {
                return;
            }

            double currentRevenue = adBase.getRevenue() < 0 ? 0 : adBase.getRevenue();
            // Scales per-impression revenue to a per-thousand value, e.g. 0.002 becomes 2.0.
            currentRevenue = currentRevenue * 1000;

            // A remote test value for the placement replaces the computed value before saving.
            if (placementId != null && !TextUtils.isEmpty(RemoteConfigManager.getInstance().getThirdEcpmTestValue(placementId))) {
                currentRevenue = Double.parseDouble(RemoteConfigManager.getInstance().getThirdEcpmTestValue(placementId));
                AdUnitIdProvider.getInstance().saveEcpm(mContext, placementId, currentRevenue);
            } else {
                AdUnitIdProvider.getInstance().saveEcpm(mContext, placementId, currentRevenue);
            }

        }
        recordRevenue(adBase);
        recordSecondaryRevenue(adBase);
        if (revenueListener != null) {
            revenueListener.onPaid(adBase);
        }
    }
}
