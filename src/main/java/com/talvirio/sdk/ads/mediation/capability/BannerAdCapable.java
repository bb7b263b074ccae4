/*
 * Contract for banners: load at a requested AdSize, show a loaded BannerAd inside a NoxBannerView,
 * then destroy that same object.
 */
package com.talvirio.sdk.ads.mediation.capability;

import android.content.Context;

import com.talvirio.sdk.ads.banner.ui.NoxBannerView;
import com.talvirio.sdk.core.ad.BannerAd;
import com.talvirio.sdk.core.listener.BannerAdListener;
import com.talvirio.sdk.entity.AdUnitEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.export.listener.OnBannerShowListener;

/**
 * An adapter that loads and shows banners.
 */
public interface BannerAdCapable {

    void loadBannerAd(Context context, String placementId, String sourceId, String adId, AdUnitEntity adUnit, AdSize adSize, BannerAdListener listener);

    void showBannerAd(NoxBannerView parentView, BannerAd bannerAd, OnBannerShowListener listener);

    /**
     * Takes the BannerAd object, unlike the id-keyed checks of the other capability interfaces.
     */
    void destroyBannerAd(BannerAd bannerAd);
}
