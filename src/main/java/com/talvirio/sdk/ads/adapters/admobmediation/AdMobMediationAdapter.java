package com.talvirio.sdk.ads.adapters.admobmediation;

import androidx.annotation.Keep;

import com.talvirio.sdk.ads.adapters.admob.AdMobAdapter;
import com.talvirio.sdk.ads.configration.ConfigCheckHelper;

/**
 * AdMob as the mediation pipeline names it ("AdMobMediation"). It is the AdMob adapter under that
 * name, so BaseAdMobAdapter hands AdMob's paid events on as the ad's revenue.
 */
@Keep
public class AdMobMediationAdapter extends AdMobAdapter {

    public AdMobMediationAdapter(String id) {
        super(id);
    }

    public static AdMobMediationAdapter setupAdapter(String id) {
        if (ConfigCheckHelper.checkIfPackageMainClass("com.google.android.gms.ads.MobileAds")) {
            return new AdMobMediationAdapter(id);
        }
        return null;
    }
}
