/*
 * Base container for rendered native ads. It stores the host's close and text-colour settings for
 * subclasses to apply, and addCloseButton builds a fresh close button in the top-right corner each
 * time it is called.
 */
package com.talvirio.sdk.ads.nativead.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talvirio.sdk.R;

/**
 * The container a native ad is rendered into, with its close button and the style the host set
 * (background, title and body text colours; 0 keeps the layout's own).
 */
public class NoxNativeView extends RelativeLayout {

    /**
     * Kept so that a button created later by addCloseButton starts with the chosen visibility.
     */
    private boolean closeHidden = false;

    private int titleColor = 0;

    private int bodyTextColor = 0;

    private ImageView closeView;

    public NoxNativeView(Context context) {
        this(context, null);
    }

    public NoxNativeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Applies at once to an existing button and to any button added afterwards.
     */
    public void hideClose(boolean hide) {
        this.closeHidden = hide;
        if (closeView != null) {
            closeView.setVisibility(hide ? GONE : VISIBLE);
        }
    }

    public void setNativeBackgroundDrawable(int drawableRes) {
        setBackgroundResource(drawableRes);
    }

    public void setNativeBackgoundColor(int color) {
        setBackgroundColor(color);
    }

    public void setNativeTitleColor(int color) {
        this.titleColor = color;
    }

    public void setNativeBodyTextColor(int color) {
        this.bodyTextColor = color;
    }

    protected int getTitleColor() {
        return titleColor;
    }

    protected int getBodyTextColor() {
        return bodyTextColor;
    }

    /**
     * Puts the close button on top of the rendered ad (again, after a filler cleared the view);
     * a click closes the ad view.
     */
    protected void addCloseButton() {
        // The old button is dropped before a new one is made, so at most one close button is a
        // child of this view.
        if (closeView != null && closeView.getParent() == this) {
            removeView(closeView);
        }
        closeView = new ImageView(getContext());
        closeView.setImageResource(R.drawable.banner_close);
        closeView.setVisibility(closeHidden ? GONE : VISIBLE);
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing removes every child, the ad and this button included, and hides the
                // container; no listener is told.
                removeAllViews();
                setVisibility(GONE);
            }
        });
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_TOP);
        params.addRule(ALIGN_PARENT_RIGHT);
        addView(closeView, params);
    }
}
