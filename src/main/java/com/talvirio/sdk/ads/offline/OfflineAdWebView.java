/*
 * Adds nothing to BaseWebView; the two-argument constructor is the one layout inflation calls, and
 * it passes the XML attributes through.
 */
package com.talvirio.sdk.ads.offline;

import android.content.Context;
import android.util.AttributeSet;

import com.talvirio.sdk.ads.web.BaseWebView;

/**
 * The web view of the offline interstitial screen (layout activity_offline_interstitial_show).
 */
public class OfflineAdWebView extends BaseWebView {

    public OfflineAdWebView(Context context) {
        super(context);
    }

    public OfflineAdWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
