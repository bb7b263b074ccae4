/*
 * Turns the createId extra into a full-screen player. When the id, the controller, the ad or the
 * built view is missing, the ad's callback, if any, gets failure 132 and the Activity finishes at
 * once. Otherwise the controller is kept and follows the Activity's pause, resume and destroy.
 */
package com.talvirio.sdk.agreement.vast.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.talvirio.sdk.agreement.vast.AdInfo2;
import com.talvirio.sdk.agreement.vast.VastPlayerController;
import com.talvirio.sdk.manager.AdCallback;
import com.talvirio.sdk.manager.AgreementManager;

/**
 * Full-screen VAST player. The extra "createId" is the vast id under which AgreementManager keeps
 * the ad, its controller and its callback; the controller builds the views and is paused, resumed
 * and released with this Activity (release reports close).
 */
public class VastPlayerActivity extends Activity {

    private VastPlayerController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        String vastId = getIntent().getStringExtra("createId");
        AgreementManager manager = AgreementManager.getInstance();
        // A missing or empty id skips the manager lookups and goes straight to the failure path.
        VastPlayerController loader = TextUtils.isEmpty(vastId) ? null : manager.getLoader(vastId);
        AdInfo2 ad = TextUtils.isEmpty(vastId) ? null : manager.getAd(vastId);
        View content = (loader == null || ad == null) ? null : loader.createView(this, ad);
        if (content == null) {
            AdCallback callback = TextUtils.isEmpty(vastId) ? null : manager.getListener(vastId);
            if (callback != null) {
                callback.onAdFailed(132, "no ad found.");
            }
            finish();
            return;
        }
        // controller is set only on success, so after an early finish the lifecycle methods do
        // nothing.
        controller = loader;
        setContentView(content);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (controller != null) {
            controller.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (controller != null) {
            controller.resume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (controller != null) {
            controller.release();
            // Cleared so the controller is not released a second time.
            controller = null;
        }
    }
}
