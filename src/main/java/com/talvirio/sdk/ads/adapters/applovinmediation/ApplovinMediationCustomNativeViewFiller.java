/*
 * Moves the views of an already rendered MAX native ad into the slots of a CustomNoxNativeView.
 * fillIntoNoxCustomNativeView reports the show to AdSdkFacade. It then either reports a template
 * error when no ad view is given, or hands off to realFillCustomNativeView. That method nests the
 * custom child layout inside the MAX view and the MAX view inside the custom view, re-parents the
 * MAX media, icon and options views into the custom slots, copies title, body and button text onto
 * the custom text views, and forwards their clicks to the MAX views.
 */
package com.talvirio.sdk.ads.adapters.applovinmediation;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.ads.nativead.custom.CustomNoxNativeView;
import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.export.listener.OnNativeShowListener;
import com.applovin.mediation.nativeAds.MaxNativeAdView;

public class ApplovinMediationCustomNativeViewFiller {
    /**
     * Builds the nesting custom view, then MAX ad view, then native child view. The child is
     * detached first because a View can have only one parent and addView throws
     * IllegalStateException otherwise; removeAllViews on the old parent also clears any siblings
     * there. Exceptions are printed and swallowed, so a failed nesting still lets the caller go on
     * filling slots.
     */
    private static void fillGroupView(CustomNoxNativeView view, MaxNativeAdView adView, ViewGroup.LayoutParams layoutParams) {
        try {
            view.refreshNativeView();
            ViewGroup childViewParent = (ViewGroup) view.getNativeChildView().getParent();
            if (childViewParent != null) {
                childViewParent.removeAllViews();
            }
            adView.addView(view.getNativeChildView());
            view.addView(adView, layoutParams);

            view.refreshNativeView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void fillIntoNoxCustomNativeView(CustomNoxNativeView view, NativeAd2 nativeAd2, MaxNativeAdView adView, OnNativeShowListener listener) {
        String placementId = nativeAd2.getPlacementId();

        // The show is reported before the ad view is checked, so it is counted even when the fill
        // then ends in a template error or stops early.
        AdSdkFacade.getInstance().showNative(placementId, listener);
        if (adView != null) {
            final ViewGroup.LayoutParams adContainer = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            final ViewGroup.LayoutParams mainMediaContainer = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // With no child layout to host the ad, this returns without calling the listener.
            if (view.getNativeChildView() == null) return;

            realFillCustomNativeView(adView, view, adContainer, mainMediaContainer);

        } else {
            if (listener != null) {
                // -1 with "source error" is the error reported for a null MAX ad view.
                listener.onTemplateError(-1, "source error");
            }
        }
    }

    /**
     * Runs fillGroupView first so the MAX view is attached before its parts are taken out; each
     * later slot is filled only when both the custom slot and the matching MAX part exist.
     */
    private static void realFillCustomNativeView(MaxNativeAdView adView, CustomNoxNativeView view, ViewGroup.LayoutParams adContainer, ViewGroup.LayoutParams mainMediaContainer) {
        fillGroupView(view,adView, adContainer);

        ViewGroup mediaContainer = adView.getMediaContentViewGroup();

        // The MAX media group is taken from its parent, which clears that parent, and is placed at
        // full size in the emptied custom media slot.
        if (view.getAdMediaView() != null && mediaContainer != null) {
            try {
                view.getAdMediaView().removeAllViews();

                ViewGroup mediaContainerParent = (ViewGroup) mediaContainer.getParent();
                if (mediaContainerParent != null) {
                    mediaContainerParent.removeAllViews();
                }
                view.getAdMediaView().addView(mediaContainer, adContainer);
                view.getAdMediaView().setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ImageView iconImageView = adView.getIconImageView();
        // If MAX has no icon view, a blank ImageView with a freshly generated id is used so the
        // icon slot still receives a view.
        if (iconImageView == null) {
            iconImageView = new ImageView(view.getContext());
            iconImageView.setId(View.generateViewId());
        }
        if (view.getAdIconView() != null) {
            // The MAX icon is moved out of its old parent into the custom icon slot.
            ViewGroup iconParent = (ViewGroup) iconImageView.getParent();
            if (iconParent != null) {
                iconParent.removeView(iconImageView);
            }
            view.getAdIconView().removeAllViews();
            view.getAdIconView().addView(iconImageView, adContainer);
        }

        TextView titleTextView = adView.getTitleTextView();
        if (view.getHeadView() != null && titleTextView != null && titleTextView.getText() != null) {
            final TextView headText = (TextView) view.getHeadView();
            headText.setText(titleTextView.getText().toString());
            // A tap on the custom title is forwarded with performClick, so the MAX title view
            // handles it as if it had been tapped itself.
            headText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    titleTextView.performClick();
                }
            });
            view.getHeadView().setVisibility(View.VISIBLE);
        }

        TextView bodyTextView = adView.getBodyTextView();
        if (view.getAdBodyView() != null && bodyTextView != null && bodyTextView.getText() != null) {
            final TextView bodyText = (TextView) view.getAdBodyView();
            bodyText.setText(bodyTextView.getText().toString());
            // Unlike the title, this listener is set on the whole custom view, so a tap anywhere
            // on it that no child consumes is forwarded to the MAX body view.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bodyTextView.performClick();
                }
            });
            view.getAdBodyView().setVisibility(View.VISIBLE);
        }

        // The cast to TextView throws ClassCastException if the slot is another view type; the
        // catch keeps that from stopping the options and hidden-slot steps below.
        try {
            Button callToActionButton = adView.getCallToActionButton();
            if (view.getCallToAction() != null && callToActionButton != null && callToActionButton.getText() != null) {
                final TextView cta = (TextView) view.getCallToAction();
                cta.setText(callToActionButton.getText().toString());
                view.getCallToAction().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callToActionButton.performClick();
                    }
                });
                view.getCallToAction().setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ViewGroup contentView = adView.getOptionsContentViewGroup();
            if (contentView != null) {
                // The options group is taken from its parent, which clears that parent, before it
                // is handed to setOptionsView.
                ViewGroup parent = (ViewGroup) contentView.getParent();
                if (parent != null) {
                    parent.removeAllViews();
                }
                view.setOptionsView(contentView);

            } else {
                new FrameLayout(view.getContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Price, store and rating are not read from the MAX view, so these slots are hidden.
        if (view.getAdPriceView() != null) {
            view.getAdPriceView().setVisibility(View.GONE);
        }

        if (view.getAdStoreView() != null) {
            view.getAdStoreView().setVisibility(View.GONE);
        }

        if (view.getAdRatingView() != null) {
            view.getAdRatingView().setVisibility(View.GONE);
        }
        view.setVisibility(View.VISIBLE);

    }
}
