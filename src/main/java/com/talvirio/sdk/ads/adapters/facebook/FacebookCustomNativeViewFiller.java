/*
 * Fills a CustomNoxNativeView from a loaded Audience Network NativeAd and registers it for
 * interaction. After reporting the show to AdSdkFacade, it wraps the custom child layout in a new
 * NativeAdLayout and puts new MediaView instances into the media and icon slots. It copies
 * advertiser name, body and call-to-action text into the text slots, hides price, store and
 * rating, adds an AdOptionsView, and calls registerViewForInteraction last, with the filled slots
 * as clickable views. A null ad leads to a template error instead.
 */
package com.talvirio.sdk.ads.adapters.facebook;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.ads.nativead.custom.CustomNoxNativeView;
import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.export.listener.OnNativeShowListener;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;

import java.util.ArrayList;
import java.util.List;

public class FacebookCustomNativeViewFiller {
    public static void fillFacebookNative(CustomNoxNativeView view, NativeAd2 nativeAd2, NativeAd ad, OnNativeShowListener listener) {
        Context context = view.getContext();
        String placementId = nativeAd2.getPlacementId();

        // Reported before the null check, so the show is recorded even when a template error
        // follows.
        AdSdkFacade.getInstance().showNative(placementId, listener);
        if (ad != null) {
            final ViewGroup.LayoutParams adContainer = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            final ViewGroup.LayoutParams mainMediaContainer = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // With no child layout, this returns without any listener callback.
            if (view.getNativeChildView() == null) return;
            NativeAdLayout adLayout = new NativeAdLayout(context);
            // The custom view and the child's old parent are both emptied so the child can be
            // re-parented into adLayout, since a View may have only one parent.
            view.removeAllViews();
            ViewGroup parent = (ViewGroup) view.getNativeChildView().getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
            adLayout.removeAllViews();
            adLayout.addView(view.getNativeChildView());
            view.addView(adLayout, adContainer);

            view.refreshNativeView();
            // Clears any earlier registration of this ad before the new views are registered at
            // the end.
            ad.unregisterView();

            List<View> clickable = new ArrayList<>();

            // The media view is created even without a media slot, because it is passed to
            // registerViewForInteraction in every case.
            MediaView mediaView = new MediaView(context);
            if (view.getAdMediaView() != null) {
                view.getAdMediaView().removeAllViews();
                view.getAdMediaView().addView(mediaView, mainMediaContainer);
                view.getAdMediaView().setVisibility(View.VISIBLE);
                clickable.add(mediaView);
            }

            // adIcon goes to registerViewForInteraction; it is placed in the icon slot only when
            // the ad has an icon.
            MediaView adIcon = new MediaView(context);
            if (view.getAdIconView() != null) {
                if (ad.getAdIcon() != null) {
                    view.getAdIconView().removeAllViews();
                    view.getAdIconView().addView(adIcon, adContainer);
                    view.getAdIconView().setVisibility(View.VISIBLE);
                }
            }

            // The head slot shows the advertiser name rather than a title.
            if (view.getHeadView() != null && !TextUtils.isEmpty(ad.getAdvertiserName())) {
                TextView headText = (TextView) view.getHeadView();
                headText.setText(ad.getAdvertiserName());
                view.getHeadView().setVisibility(View.VISIBLE);
                clickable.add(view.getHeadView());
            }

            if (view.getAdBodyView() != null && !TextUtils.isEmpty(ad.getAdBodyText())) {
                // Social context, when present, replaces the body text, but the body text must
                // still be non-empty for the slot to be filled at all.
                if (!TextUtils.isEmpty(ad.getAdSocialContext())) {
                    ((TextView) view.getAdBodyView()).setText(ad.getAdSocialContext());
                } else {
                    ((TextView) view.getAdBodyView()).setText(ad.getAdBodyText());
                }
                view.getAdBodyView().setVisibility(View.VISIBLE);
                clickable.add(view.getAdBodyView());
            }

            // With a call to action, the slot keeps its existing text if the ad's text is empty;
            // without one it shows "Install". Either way the slot is shown and made clickable.
            if (view.getCallToAction() != null) {
                if (ad.hasCallToAction()) {
                    if (!TextUtils.isEmpty(ad.getAdCallToAction())) {
                        ((TextView) view.getCallToAction()).setText(ad.getAdCallToAction());
                    }
                } else {
                    ((TextView) view.getCallToAction()).setText("Install");
                }
                view.getCallToAction().setVisibility(View.VISIBLE);
                clickable.add(view.getCallToAction());
            }

            if (view.getAdPriceView() != null) {
                view.getAdPriceView().setVisibility(View.GONE);
            }

            if (view.getAdStoreView() != null) {
                view.getAdStoreView().setVisibility(View.GONE);
            }

            if (view.getAdRatingView() != null) {
                view.getAdRatingView().setVisibility(View.GONE);
            }

            // The AdOptionsView is bound to adLayout, the layout that wraps the ad content.
            view.setOptionsView(new AdOptionsView(context, ad, adLayout));
            view.setVisibility(View.VISIBLE);

            // Registration comes last, once every slot is attached, and only the views collected
            // in clickable are registered as clickable.
            ad.registerViewForInteraction(
                    view,
                    mediaView,
                    adIcon,
                    clickable);

        } else {
            if (listener != null) {
                listener.onTemplateError(-1, "source error");
            }
        }
    }
}
