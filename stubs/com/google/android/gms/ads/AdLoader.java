/*
 * Stand-in for Google Mobile Ads' AdLoader for native ads: loadAd answers at once with a native
 * ad built for the unit.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.internal.FullScreenAd;
import com.google.android.gms.ads.internal.StandInScreen;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {

    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    public void loadAd(AdRequest request) {
        final AdListener adListener = builder.adListener != null ? builder.adListener : new AdListener();
        StandInScreen.post(() -> {
            if (!FullScreenAd.isValidUnit(builder.adUnitId)) {
                adListener.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit id."));
                return;
            }
            if (builder.nativeListener != null) {
                builder.nativeListener.onNativeAdLoaded(new NativeAd(builder.adUnitId, adListener));
            }
            adListener.onAdLoaded();
        });
    }

    public static class Builder {

        private final String adUnitId;

        private NativeAd.OnNativeAdLoadedListener nativeListener;

        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        /**
         * The options are dropped, so the media aspect ratio asked for has no effect, unlike the
         * SDK, which applies them to the ads it loads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
