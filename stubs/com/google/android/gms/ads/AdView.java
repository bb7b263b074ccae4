/*
 * Stand-in for Google Mobile Ads' banner view: loadAd answers at once with a banner for the unit,
 * shown as a text in the view; impression once the loaded banner is on screen, click when tapped.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.internal.FullScreenAd;
import com.google.android.gms.ads.internal.StandInScreen;

public class AdView extends FrameLayout {

    private String adUnitId;

    private AdSize adSize;

    private AdListener adListener;

    private boolean loaded;

    private boolean impressionSent;

    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    /**
     * The unit id and the size can be set again here; the SDK's AdView throws
     * IllegalStateException when either is set a second time.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        StandInScreen.post(() -> {
            if (destroyed) {
                return;
            }
            // An unset size or unit id gives onAdFailedToLoad here, where the SDK's loadAd throws
            // IllegalStateException.
            if (!FullScreenAd.isValidUnit(adUnitId) || adSize == null) {
                if (adListener != null) adListener.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit id or ad size."));
                return;
            }
            removeAllViews();
            TextView content = new TextView(getContext());
            content.setGravity(Gravity.CENTER);
            content.setText("Banner ad of " + adUnitId);
            content.setOnClickListener(v -> {
                if (adListener != null) {
                    adListener.onAdClicked();
                    adListener.onAdOpened();
                }
            });
            addView(content, new LayoutParams(adSize.getWidth() < 0 ? LayoutParams.MATCH_PARENT : dp(adSize.getWidth()), dp(adSize.getHeight())));
            loaded = true;
            if (adListener != null) adListener.onAdLoaded();
            recordImpressionIfShown();
        });
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        removeAllViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        recordImpressionIfShown();
    }

    private void recordImpressionIfShown() {
        if (loaded && !impressionSent && isAttachedToWindow()) {
            impressionSent = true;
            if (adListener != null) adListener.onAdImpression();
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
