/*
 * Binds a Pangle native ad's data into a custom native view container. The public entry first
 * registers the show listener with the SDK facade for the ad's placement. If no Pangle ad is
 * given, it then reports a template error and stops. Otherwise it installs the view's own child
 * layout into the container and hands off to realFillCustomNativeView, which copies the title,
 * body, icon, button text, logo and media into the slots the custom view exposes. Slots the view
 * returns as null are skipped, so a layout may leave out any of them.
 */
package com.talvirio.sdk.ads.adapters.tiktok;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvirio.sdk.ads.nativead.custom.CustomNoxNativeView;
import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.export.listener.OnNativeShowListener;
import com.bumptech.glide.Glide;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGImageItem;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdData;

public class TikTokCustomNativeViewFiller {

    public static void fillIntoNoxCustomNativeView(CustomNoxNativeView nativeView, NativeAd2 nativeAd, PAGNativeAd pagNativeAd
            , final OnNativeShowListener showListener) {


        final String placementId = nativeAd.getPlacementId();
        // showNative runs before any check, so it is reached even when pagNativeAd is null and the
        // error callback follows.
        AdSdkFacade.getInstance().showNative(placementId, showListener);

        if (null == pagNativeAd) {
            if (null != showListener) {
                showListener.onTemplateError(-1, "source error");
            }
            return;
        }

        final ViewGroup.LayoutParams defaultParamsFillParent = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        final ViewGroup.LayoutParams defaultParamsWrapContent = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        final View nativeChildView = nativeView.getNativeChildView();
        // Without a child layout nothing is installed or filled, and no listener callback is made.
        if (nativeChildView == null) {
            return;
        }

        // The child is detached from its current parent before it is put into the native view.
        nativeView.removeAllViews();
        // Any former parent is emptied completely, so the child's siblings in that parent are
        // removed too. If the former parent was nativeView, the removeAllViews call above has
        // already detached it.
        if (nativeChildView.getParent() != null) {
            ((ViewGroup) nativeChildView.getParent()).removeAllViews();
        }
        // The child takes the full width and its own height.
        nativeView.addView(nativeChildView, defaultParamsWrapContent);
        nativeView.refreshNativeView();

        realFillCustomNativeView(pagNativeAd, nativeView);
    }

    /**
     * Each text slot is cast to TextView, so getHeadView, getAdBodyView and getCallToAction must
     * return TextView instances when they are non-null, or a ClassCastException is thrown. With no
     * ad data object the view is left untouched and is not made visible.
     */
    private static void realFillCustomNativeView(PAGNativeAd pagNativeAd, CustomNoxNativeView adView) {
        PAGNativeAdData nativeAdData = pagNativeAd.getNativeAdData();
        if (null == nativeAdData) {
            return;
        }

        if (nativeAdData.getTitle() != null) {
            if (adView.getHeadView() != null) {
                ((TextView) adView.getHeadView()).setText(nativeAdData.getTitle());
            }
        }

        if (nativeAdData.getDescription() != null) {
            if (adView.getAdBodyView() != null) {
                ((TextView) adView.getAdBodyView()).setText(nativeAdData.getDescription());
            }
        }

        final PAGImageItem icon = nativeAdData.getIcon();
        if (icon != null) {
            if (icon.getImageUrl() != null) {
                if (adView.getAdIconView() != null) {


                    // The slot is emptied first, so filling the same view again replaces the
                    // icon. Glide loads the image asynchronously.
                    adView.getAdIconView().removeAllViews();
                    ImageView im = new ImageView(adView.getContext());
                    Glide.with(adView.getContext()).load(icon.getImageUrl()).into(im);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    adView.getAdIconView().addView(im, params);
                }
            }

        }

        // Unlike title and body, the button text is always written. A null or empty value becomes
        // "", which clears text left over from an earlier fill.
        if (adView.getCallToAction() != null) {
            ((TextView) adView.getCallToAction()).setText(TextUtils.isEmpty(nativeAdData.getButtonText()) ? "" : nativeAdData.getButtonText());
        }


        if (nativeAdData.getAdLogoView() != null) {
            // When the ad has no logo, the view keeps whatever logo it already holds.
            adView.setAdLogoView(nativeAdData.getAdLogoView());
        }


        if (nativeAdData.getMediaView() != null) {
            if (adView.getAdMediaView() != null) {
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                // Emptying the slot first makes a refill replace the previous media instead of
                // stacking it.
                adView.getAdMediaView().removeAllViews();
                adView.getAdMediaView().addView(nativeAdData.getMediaView(), params);
            }
        }

        // Reached only when ad data exists, after every available slot has been filled.
        adView.setVisibility(View.VISIBLE);

    }
}
