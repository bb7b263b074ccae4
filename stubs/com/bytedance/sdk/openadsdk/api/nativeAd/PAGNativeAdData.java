/*
 * Stand-in for Pangle's PAGNativeAdData: the assets of a native ad, built from its slot. The
 * stand-in serves no images, so the icon is null.
 */
package com.bytedance.sdk.openadsdk.api.nativeAd;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The title, description and button text are fixed texts made from the slot id, where Pangle's SDK
 * gives the assets its ad server sends.
 */
public class PAGNativeAdData {

    private final String slotId;

    private final View adLogoView;

    private final View mediaView;

    PAGNativeAdData(Context context, String slotId) {
        this.slotId = slotId;
        TextView logo = new TextView(context);
        logo.setText("AD");
        this.adLogoView = logo;
        this.mediaView = new FrameLayout(context);
    }

    public String getTitle() {
        return "Ad " + slotId;
    }

    public String getDescription() {
        return "Native ad of " + slotId;
    }

    public String getButtonText() {
        return "Open";
    }

    public PAGImageItem getIcon() {
        return null;
    }

    public View getAdLogoView() {
        return adLogoView;
    }

    public View getMediaView() {
        return mediaView;
    }
}
