/*
 * Common WebView parent for ad pages. It sets a transparent background at construction and
 * overrides destroy to detach the view first.
 */
package com.talvirio.sdk.ads.web;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Base of the SDK's ad web views: transparent, and detached from its parent before it is
 * destroyed so a destroyed page never stays on screen.
 */
public class BaseWebView extends WebView {

    public BaseWebView(Context context) {
        this(context, null);
    }

    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void destroy() {
        // Only a ViewGroup parent can remove the view. With no parent, destroy goes straight to
        // the WebView.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        super.destroy();
    }
}
