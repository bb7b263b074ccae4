/*
 * Stand-in for Pangle's PAGBannerAd: loadAd answers at once (after PAGSdk.init) with a banner
 * view for the slot and size; shown once the view is on screen, a click per tap.
 */
package com.bytedance.sdk.openadsdk.api.banner;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.api.internal.StandIn;

public class PAGBannerAd {

    private final TextView bannerView;

    private PAGBannerAdInteractionListener listener;

    private boolean showed;

    private boolean destroyed;

    private PAGBannerAd(String slotId, PAGBannerSize size) {
        bannerView = new TextView(StandIn.appContext) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                if (!showed && !destroyed) {
                    showed = true;
                    if (listener != null) listener.onAdShowed();
                }
            }
        };
        bannerView.setGravity(Gravity.CENTER);
        bannerView.setText("Banner ad of " + slotId);
        bannerView.setLayoutParams(new ViewGroup.LayoutParams(dp(size.width), dp(size.height)));
        bannerView.setOnClickListener(v -> {
            if (listener != null && !destroyed) listener.onAdClicked();
        });
    }

    /**
     * Never fetches a creative: once init has succeeded and the slot and size are valid, every
     * load succeeds with a placeholder text view, unlike Pangle, which requests an ad over the
     * network and can get none.
     */
    public static void loadAd(String slotId, PAGBannerRequest request, PAGBannerAdLoadListener loadListener) {
        StandIn.post(() -> {
            String error = StandIn.loadError(slotId);
            if (error == null && (request == null || request.size == null || request.size.width <= 0 || request.size.height <= 0)) {
                error = "banner size is invalid";
            }
            if (error != null) {
                loadListener.onError(-1, error);
            } else {
                loadListener.onAdLoaded(new PAGBannerAd(slotId, request.size));
            }
        });
    }

    public void setAdInteractionListener(PAGBannerAdInteractionListener listener) {
        this.listener = listener;
    }

    public View getBannerView() {
        return bannerView;
    }

    public void destroy() {
        destroyed = true;
        if (bannerView.getParent() instanceof ViewGroup) {
            ((ViewGroup) bannerView.getParent()).removeView(bannerView);
        }
    }

    private static int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, StandIn.appContext.getResources().getDisplayMetrics());
    }
}
