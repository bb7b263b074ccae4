/*
 * Contract for app-open ads: an availability check by ad id, a load reported through
 * OpenAdLoadCallback, and a show of a loaded AppOpenAd2 reported through OpenAdEventCallback.
 */
package com.talvirio.sdk.ads.mediation.capability;

import android.content.Context;

import com.talvirio.sdk.ads.openads.callback.OpenAdEventCallback;
import com.talvirio.sdk.ads.openads.callback.OpenAdLoadCallback;
import com.talvirio.sdk.core.ad.AppOpenAd2;
import com.talvirio.sdk.entity.AdUnitEntity;
import com.talvirio.sdk.export.entity.AdSize;

/**
 * An adapter that loads and shows app-open ads (AbstractAdapter tests it as app-open support).
 */
public interface AppOpenAdCapable {

    boolean isAppOpenAdAvailable(String adId);

    /**
     * Returns nothing; the load outcome arrives only through the callback.
     */
    void loadAppOpenAds(Context context, String placementId, String sourceId, String adId, AdUnitEntity adUnit, AdSize adSize, OpenAdLoadCallback callback);

    void showAppOpenAds(Context context, AppOpenAd2 appOpenAd, OpenAdEventCallback callback);
}
