/*
 * Provides static helpers that load, look up and report promotional ads. Loading and lookup go to
 * the AdManager singleton. Clicks and impressions are logged with AnalyticsTracker; a click also
 * opens the ad's landing URL, and an impression fires the ad's impression URLs through the
 * postback context when one is registered.
 */
package com.talvirio.sdk;

import android.content.Context;

import com.talvirio.sdk.ads.web.WebContext;
import com.talvirio.sdk.analytics.AnalyticsTracker;
import com.talvirio.sdk.core.listener.DeepLinkCallback;
import com.talvirio.sdk.core.load.listener.AdLoadListener;
import com.talvirio.sdk.core.model.PromoAd;
import com.talvirio.sdk.core.promo.AdManager;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.log.SdkLog;
import com.talvirio.sdk.registry.context.ContextRegistry;
import com.talvirio.sdk.util.AppUtils;
import com.talvirio.sdk.util.LogUtils;

import java.util.List;

public class PromoAdHelper {

    public static void handleAdClick(Context context, PromoAd ad){
        // A null ad is ignored before anything is logged.
        if (ad == null) {
            return;
        }
        String placementId = ad.getPlacementId();
        String adId = ad.getAdId();
        // The click is logged before the link opens, so it counts even when opening fails. Both
        // outcomes are only logged.
        AnalyticsTracker.getInstance().logPromoClick(placementId,adId);
        //Deep link
        AppUtils.openLink(context, new DeepLinkCallback() {
            @Override
            public void openFailed(int code, String message) {
                SdkLog.logWarn("[PromoAds]", "ad click open failed code:" + code + ",message:" + message);

            }

            @Override
            public void openSuccess() {
                SdkLog.logWarn("[PromoAds]", "ad click open success");

            }
        }, 10, ad.getLandingUrl());
    }

    public static void reportAdImpression(Context context, PromoAd ad){
        if (ad == null) {
            return;
        }
        String placementId = ad.getPlacementId();
        String adId = ad.getAdId();

        AnalyticsTracker.getInstance().logPromoShow(placementId,adId);

        // Analytics are logged first. Without a registered postback context, the impression URLs
        // are skipped.
        WebContext webContext = (WebContext) ContextRegistry.get("aiad_postback_context");
        if (webContext == null) {
            return;
        }

        List<String> impressionUrl = ad.getImpressionUrls();
        // A null or empty URL list sends nothing.
        if (impressionUrl != null && impressionUrl.size() > 0) {
            webContext.trackUrls(impressionUrl);
        }
    }

    public static PromoAd getAdById(String placementId) {
        return AdManager.getInstance().getAd(placementId);
    }

    public static boolean hasAd(String placementId) {
        return AdManager.getInstance().hasAd(placementId);
    }

    public static void loadAd(String placementId, AdLoadListener loadListener) {
        // Without a ready SDK, the call logs a stack trace and returns without calling
        // loadListener.
        if(!AdSdkFacade.getInstance().isSdkReady()){
            LogUtils.logStackTrace("Telnono.getInstance().init() must be called before load ads!");
            return;
        }

        // The default size is 300 by 300. loadAdWithSize, called directly, skips this readiness
        // check.
        AdSize adSize = new AdSize();
        adSize.setWidth(300);
        adSize.setHeight(300);
        loadAdWithSize(placementId, adSize, loadListener);
    }

    public static void loadAdWithSize(String placementId, AdSize adSize, AdLoadListener loadListener) {
        AdManager.getInstance().loadAd(placementId, adSize, loadListener);
    }
}
