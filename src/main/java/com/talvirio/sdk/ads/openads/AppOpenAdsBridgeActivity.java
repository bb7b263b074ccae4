/*
 * Shows the already loaded app-open ad as soon as this screen is created, then finishes at once,
 * leaving the ad's own screen on top.
 */
package com.talvirio.sdk.ads.openads;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by AppOpenHelper.showAppOpenAd once an app-open ad may show: it has the ad shown from
 * an Activity of its own task and steps aside for the ad's screen.
 */
public class AppOpenAdsBridgeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppOpenHelper.getInstance().showLoadedAd();
        finish();
    }
}
