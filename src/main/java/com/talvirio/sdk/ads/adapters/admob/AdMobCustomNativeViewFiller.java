/*
 * Binds a loaded Google NativeAd into a layout supplied by the app. The app's child view is
 * wrapped in a NativeAdView placed inside customNoxNativeView. Each slot the layout provides is
 * registered with the NativeAdView and filled with the matching ad asset, and missing slots are
 * skipped. setNativeAd comes last, after all views are registered.
 */
package com.talvirio.sdk.ads.adapters.admob;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.ads.nativead.custom.CustomNoxNativeView;
import com.talvirio.sdk.ads.nativead.custom.ui.NoxAdRatingView;
import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.export.listener.OnNativeShowListener;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public class AdMobCustomNativeViewFiller {
    public static void fillAdmobNative(CustomNoxNativeView customNoxNativeView, NativeAd2 noxAdEntity, NativeAd admobNativeAd, OnNativeShowListener nativeShowListener) {
        Context context = customNoxNativeView.getContext();
        String currentPid = noxAdEntity.getPlacementId();
        // The facade is told about the show before the ad is checked, so it is notified even when
        // filling then fails.
        AdSdkFacade.getInstance().showNative(currentPid, nativeShowListener);
        // A null ad reports error code -1 "source error" and leaves the layout untouched.
        if (admobNativeAd == null) {
            if (nativeShowListener != null) {
                nativeShowListener.onTemplateError(-1, "source error");
            }
            return;
        }
        NativeAdView nativeAdView = new NativeAdView(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Without a child view the method returns with no callback and without making the
        // container visible.
        if (customNoxNativeView.getNativeChildView() == null) {
            return;
        }

        // The root view must be rebuilt before the slots are bound, because the slot views live
        // inside the child view that moves under nativeAdView.
        fillRootView(customNoxNativeView, nativeAdView, layoutParams);

        // A new Google MediaView replaces the old content of the app's media container.
        if (customNoxNativeView.getAdMediaView() != null) {
            MediaView adMediaView = new MediaView(context);
            customNoxNativeView.getAdMediaView().removeAllViews();
            customNoxNativeView.getAdMediaView().addView(adMediaView, layoutParams);
            nativeAdView.setMediaView(adMediaView);
        }

        if (customNoxNativeView.getHeadView() != null) {
            nativeAdView.setHeadlineView(customNoxNativeView.getHeadView());
            // Text is set only for a non-empty headline, so an empty asset leaves the view's
            // earlier text; the head view must be a TextView for this cast.
            if (!TextUtils.isEmpty(admobNativeAd.getHeadline()) && admobNativeAd.getHeadline() != null) {
                ((TextView) nativeAdView.getHeadlineView()).setText(admobNativeAd.getHeadline());
            }
        }

        if (customNoxNativeView.getAdBodyView() != null) {
            nativeAdView.setBodyView(customNoxNativeView.getAdBodyView());
            if (!TextUtils.isEmpty(admobNativeAd.getBody()) && admobNativeAd.getBody() != null) {
                ((TextView) nativeAdView.getBodyView()).setText(admobNativeAd.getBody());
            }
        }

        // The call-to-action view must be a TextView, like the head, body and price views.
        if (customNoxNativeView.getCallToAction() != null) {
            nativeAdView.setCallToActionView(customNoxNativeView.getCallToAction());
            if (!TextUtils.isEmpty(admobNativeAd.getCallToAction()) && admobNativeAd.getCallToAction() != null) {
                ((TextView) nativeAdView.getCallToActionView()).setText(admobNativeAd.getCallToAction());
            }
        }

        if (customNoxNativeView.getAdIconView() != null) {
            // The icon container is always cleared, but it is registered and filled only when the
            // ad has an icon drawable, so a missing icon leaves it empty.
            customNoxNativeView.getAdIconView().removeAllViews();
            if (admobNativeAd.getIcon() != null && admobNativeAd.getIcon().getDrawable() != null) {
                nativeAdView.setIconView(customNoxNativeView.getAdIconView());
                ImageView imageView = new ImageView(context);
                imageView.setImageDrawable(admobNativeAd.getIcon().getDrawable());
                customNoxNativeView.getAdIconView().addView(imageView, layoutParams);
            }
        }

        if (customNoxNativeView.getAdPriceView() != null) {
            nativeAdView.setPriceView(customNoxNativeView.getAdPriceView());
            if (!TextUtils.isEmpty(admobNativeAd.getPrice()) && admobNativeAd.getPrice() != null) {
                ((TextView) nativeAdView.getPriceView()).setText(admobNativeAd.getPrice());
            }
        }

        if (customNoxNativeView.getAdRatingView() != null) {
            nativeAdView.setStarRatingView(customNoxNativeView.getAdRatingView());
            // A missing star rating shows as 0; the rating view must be a NoxAdRatingView.
            float rating = 0;
            if (admobNativeAd.getStarRating() != null) {
                rating = Double.valueOf(admobNativeAd.getStarRating()).floatValue();
            }

            ((NoxAdRatingView) nativeAdView.getStarRatingView()).setRating(rating);
        }

        if (customNoxNativeView.getAdStoreView() != null) {
            nativeAdView.setStoreView(customNoxNativeView.getAdStoreView());
            if (!TextUtils.isEmpty(admobNativeAd.getStore())) {
                ((TextView) nativeAdView.getStoreView()).setText(admobNativeAd.getStore());
            }

        }

        customNoxNativeView.setVisibility(View.VISIBLE);
        // Called after every asset view is registered, so the Google SDK binds the ad to the
        // finished view tree.
        nativeAdView.setNativeAd(admobNativeAd);
    }

    private static void fillRootView(CustomNoxNativeView customNoxNativeView, NativeAdView nativeAdView, ViewGroup.LayoutParams layoutParams) {
        // Clears the container, then detaches the child view by emptying its current parent, which
        // also removes any siblings, for example a NativeAdView left by an earlier fill. The child
        // view is then wrapped in the new nativeAdView, which is added to the container before the
        // container refreshes.
        customNoxNativeView.removeAllViews();
        ViewGroup viewParent = (ViewGroup) customNoxNativeView.getNativeChildView().getParent();
        if (viewParent != null) {
            viewParent.removeAllViews();
        }
        nativeAdView.removeAllViews();
        nativeAdView.addView(customNoxNativeView.getNativeChildView());
        customNoxNativeView.addView(nativeAdView, layoutParams);
        customNoxNativeView.refreshNativeView();
    }
}
