/*
 * Stand-in for Google Mobile Ads' native ad: its assets are built from the ad unit id; a
 * NativeAdView that shows it reports the impression and the clicks to the loader's AdListener.
 */
package com.google.android.gms.ads.nativead;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;

public class NativeAd {

    private final String adUnitId;

    private final AdListener adListener;

    /**
     * A plain gray drawable takes the place of the icon image that the SDK's native ad gets from
     * the server.
     */
    private final Image icon = new Image(new ColorDrawable(Color.GRAY));

    private boolean impressionSent;

    private boolean destroyed;

    /**
     * Public here, while the SDK's NativeAd is abstract and only its loader makes one.
     */
    public NativeAd(String adUnitId, AdListener adListener) {
        this.adUnitId = adUnitId;
        this.adListener = adListener;
    }

    public String getHeadline() {
        return "Ad " + adUnitId;
    }

    public String getBody() {
        return "Native ad of " + adUnitId;
    }

    public String getCallToAction() {
        return "Open";
    }

    /** App-store assets; this ad promotes no app, so it has none. */
    public String getPrice() {
        return null;
    }

    public String getStore() {
        return null;
    }

    public Double getStarRating() {
        return null;
    }

    public Image getIcon() {
        return icon;
    }

    public void destroy() {
        destroyed = true;
    }

    void recordImpression() {
        if (!destroyed && !impressionSent) {
            impressionSent = true;
            adListener.onAdImpression();
        }
    }

    void recordClick() {
        if (!destroyed) {
            adListener.onAdClicked();
            adListener.onAdOpened();
        }
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public static class Image {

        private final Drawable drawable;

        Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }
}
