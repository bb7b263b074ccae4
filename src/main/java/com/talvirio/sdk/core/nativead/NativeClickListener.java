/*
 * Handles a tap on a native ad view by passing the ad to AdSdkFacade.trackAdImpression, starting
 * AppUtils.openAsync with the ad, and then calling onTemplateClick at once. The click event does
 * not wait for the open result, so a later open failure arrives as a separate onTemplateError,
 * posted to the stored context's main looper.
 */
package com.talvirio.sdk.core.nativead;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.core.listener.DeepLinkCallback;
import com.talvirio.sdk.export.listener.OnNativeShowListener;
import com.talvirio.sdk.log.SdkLog;
import com.talvirio.sdk.util.AppUtils;

/**
 * Click on a view of a Telnono native ad: tracks the click, opens the ad's link and reports the
 * click (an open failure is reported as a template error on the main thread).
 */
public class NativeClickListener implements View.OnClickListener {

    /**
     * Kept for the open call and for its main looper when an error is posted.
     */
    private final Context context;
    private final NativeAd2 nativeAd;
    /**
     * May be null; every use checks it first.
     */
    private final OnNativeShowListener listener;

    public NativeClickListener(Context context, NativeAd2 nativeAd, OnNativeShowListener listener) {
        this.context = context;
        this.nativeAd = nativeAd;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        AdSdkFacade.getInstance().trackAdImpression(nativeAd);
        // Open success is only logged; the listener hears nothing about it.
        AppUtils.openAsync(context, nativeAd, new DeepLinkCallback() {
            @Override
            public void openSuccess() {
                SdkLog.logSdk("[NativeClickListener] open success");
            }

            @Override
            public void openFailed(final int code, final String errorMsg) {
                // The error is posted to the stored context's main looper, so the listener
                // receives it on the main thread after the click event already went out.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onTemplateError(code, errorMsg);
                        }
                    }
                });
            }
        });
        // Runs right after the open is started and before its result, so a click is reported even
        // when the open later fails.
        if (listener != null) {
            listener.onTemplateClick();
        }
    }
}
