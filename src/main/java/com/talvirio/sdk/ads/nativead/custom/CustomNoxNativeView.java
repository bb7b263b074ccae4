/*
 * Lets a host render a native ad in its own layout. setNativeChildView only stores the child, and
 * each getter looks up a view by a fixed SDK id inside it. A getter returns null until a child is
 * set, or when the id is missing or the view has the wrong type. The label, logo and options views
 * are added to this container in fixed corners, and refreshNativeView adds them again after the
 * child so they stay on top.
 */
package com.talvirio.sdk.ads.nativead.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvirio.sdk.R;
import com.talvirio.sdk.ads.nativead.custom.ui.NoxAdRatingView;
import com.talvirio.sdk.ads.nativead.custom.ui.NoxMediaView;
import com.talvirio.sdk.ads.nativead.ui.NoxNativeView;

/**
 * A native ad in the host's own layout. The host sets its layout as the child view; the fillers
 * bind the ad into the child's views with the SDK's ids (nox_native_title, _body, _cta, _icon (a
 * ViewGroup), _media (NoxMediaView), _rating (NoxAdRatingView), _price, _store).
 */
public class CustomNoxNativeView extends NoxNativeView {

    private View nativeChildView;

    private View adLabel;

    private View adLogoView;

    private View optionsView;

    public CustomNoxNativeView(Context context) {
        super(context);
    }

    public CustomNoxNativeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeChildView(View nativeChildView) {
        this.nativeChildView = nativeChildView;
    }

    public View getNativeChildView() {
        return nativeChildView;
    }

    /**
     * Every getter goes through here, so with no child each one returns null instead of throwing.
     */
    private View find(int id) {
        return nativeChildView == null ? null : nativeChildView.findViewById(id);
    }

    public View getHeadView() {
        return find(R.id.nox_native_title);
    }

    public View getAdBodyView() {
        return find(R.id.nox_native_body);
    }

    public View getCallToAction() {
        return find(R.id.nox_native_cta);
    }

    /**
     * A view with the icon id that is not a ViewGroup counts as absent; the same type check guards
     * the media and rating getters.
     */
    public ViewGroup getAdIconView() {
        View view = find(R.id.nox_native_icon);
        return view instanceof ViewGroup ? (ViewGroup) view : null;
    }

    public NoxMediaView getAdMediaView() {
        View view = find(R.id.nox_native_media);
        return view instanceof NoxMediaView ? (NoxMediaView) view : null;
    }

    public NoxAdRatingView getAdRatingView() {
        View view = find(R.id.nox_native_rating);
        return view instanceof NoxAdRatingView ? (NoxAdRatingView) view : null;
    }

    public View getAdPriceView() {
        return find(R.id.nox_native_price);
    }

    public View getAdStoreView() {
        return find(R.id.nox_native_store);
    }

    public void setAdLabel(TextView label) {
        adLabel = placeCorner(adLabel, label, ALIGN_PARENT_LEFT, ALIGN_PARENT_TOP);
    }

    public void setAdLogoView(View logoView) {
        adLogoView = placeCorner(adLogoView, logoView, ALIGN_PARENT_RIGHT, ALIGN_PARENT_BOTTOM);
    }

    public void setOptionsView(View view) {
        optionsView = placeCorner(optionsView, view, ALIGN_PARENT_LEFT, ALIGN_PARENT_BOTTOM);
    }

    /**
     * Removes the old view only if it is still a child here. The new view is detached from any
     * other parent first, because addView throws for a view that already has one. It is then
     * pinned by the two rules and returned for the caller's field; a null view just clears the
     * corner.
     */
    private View placeCorner(View old, View view, int horizontal, int vertical) {
        if (old != null && old.getParent() == this) {
            removeView(old);
        }
        if (view != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(horizontal);
            params.addRule(vertical);
            addView(view, params);
        }
        return view;
    }

    /**
     * Called by the fillers once the child sits in this view: applies the host's text colours and
     * puts the label, logo, options and close button back on top.
     */
    public void refreshNativeView() {
        applyTextColor(getHeadView(), getTitleColor());
        applyTextColor(getAdBodyView(), getBodyTextColor());
        // Passing the same view as old and new removes it and adds it again, which moves it to the
        // end of the child list so it draws above a child added earlier; a null field stays null.
        adLabel = placeCorner(adLabel, adLabel, ALIGN_PARENT_LEFT, ALIGN_PARENT_TOP);
        adLogoView = placeCorner(adLogoView, adLogoView, ALIGN_PARENT_RIGHT, ALIGN_PARENT_BOTTOM);
        optionsView = placeCorner(optionsView, optionsView, ALIGN_PARENT_LEFT, ALIGN_PARENT_BOTTOM);
        addCloseButton();
    }

    /**
     * A colour of 0 counts as unset and leaves the layout's colour; views that are not TextViews
     * are skipped.
     */
    private static void applyTextColor(View view, int color) {
        if (color != 0 && view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        }
    }
}
