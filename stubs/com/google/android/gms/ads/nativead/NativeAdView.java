/*
 * Stand-in for Google Mobile Ads' NativeAdView: holds the asset views of a native ad; once an ad
 * is set, taps on the asset views are the ad's clicks and being on screen is its impression.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {

    private NativeAd nativeAd;

    private View headlineView;

    private View bodyView;

    private View callToActionView;

    private View priceView;

    private View starRatingView;

    private View storeView;

    private View iconView;

    private MediaView mediaView;

    public NativeAdView(Context context) {
        super(context);
    }

    public void setMediaView(MediaView mediaView) {
        this.mediaView = mediaView;
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public void setHeadlineView(View view) {
        this.headlineView = view;
    }

    public View getBodyView() {
        return bodyView;
    }

    public void setBodyView(View view) {
        this.bodyView = view;
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public void setCallToActionView(View view) {
        this.callToActionView = view;
    }

    public View getPriceView() {
        return priceView;
    }

    public void setPriceView(View view) {
        this.priceView = view;
    }

    public View getStarRatingView() {
        return starRatingView;
    }

    public void setStarRatingView(View view) {
        this.starRatingView = view;
    }

    public View getStoreView() {
        return storeView;
    }

    public void setStoreView(View view) {
        this.storeView = view;
    }

    public void setIconView(View view) {
        this.iconView = view;
    }

    public void setNativeAd(NativeAd ad) {
        this.nativeAd = ad;
        for (View asset : new View[]{headlineView, bodyView, callToActionView, priceView, starRatingView, storeView, iconView, mediaView}) {
            if (asset != null) {
                asset.setOnClickListener(v -> ad.recordClick());
            }
        }
        if (isAttachedToWindow()) {
            ad.recordImpression();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (nativeAd != null) {
            nativeAd.recordImpression();
        }
    }
}
