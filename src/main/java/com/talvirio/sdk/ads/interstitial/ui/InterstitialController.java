/*
 * Coordinates one interstitial at a time through a process-wide singleton that holds the current
 * ad, the publisher's listener, the on-screen activity and an orientation snapshot.
 * showInterstitial records the ad and the orientation, then launches InterstitialActivity.
 * attachActivity takes that activity and installs a relay listener that adds tracking and link
 * opening before passing each event to whatever listener setListener last stored. getAdData and
 * getCachedOrientation hand the stored state back, and release drops the activity and removes the
 * ad's entry from AdPlacementManager. A later showInterstitial overwrites the ad and orientation
 * of an earlier one.
 */
package com.talvirio.sdk.ads.interstitial.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.util.AppUtils;
import com.talvirio.sdk.common.util.Logger;
import com.talvirio.sdk.core.listener.DeepLinkCallback;
import com.talvirio.sdk.core.listener.InterstitialShowListener;
import com.talvirio.sdk.core.ad.InterstitialAd2;

public class InterstitialController {

    /**
     * Lazily created by getInstance; every caller shares the fields below through this one object.
     */
    private static InterstitialController instance;
    private InterstitialAd2 adData;
    private InterstitialShowListener listener;

    private Activity activity;

    /**
     * Snapshot written by showInterstitial; it stays ORIENTATION_UNDEFINED until the first
     * non-null ad is shown.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;

    public static InterstitialController getInstance() {
        if (instance == null) {
            instance = new InterstitialController();
        }
        return instance;
    }

    /**
     * Only portrait is kept as it is; landscape and any other value both yield
     * ORIENTATION_UNDEFINED, so a device held in landscape gives UNDEFINED rather than LANDSCAPE.
     */
    public int getOrientation(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        Logger.debug("InterstitialController", "getOrientation context orientation:" + orientation);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return Configuration.ORIENTATION_UNDEFINED;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return Configuration.ORIENTATION_PORTRAIT;
        }
        return Configuration.ORIENTATION_UNDEFINED;
    }

    public void showInterstitial(Context context, InterstitialAd2 ad) {
        // The ad is stored before the null check, so a null ad also replaces any previously stored
        // ad and getAdData then returns null.
        this.adData = ad;
        if (ad == null) {
            if (null != listener) {
                listener.onInterstitialError(-1, "source error");
            }
            return;
        }
        this.orientation = getOrientation(context);
        Intent intent = new Intent(context, InterstitialActivity.class);
        // The context may be an application context rather than an Activity, and Android requires
        // FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Keeps the activity for link opening and installs a relay listener. The relay reads the
     * listener field each time an event fires, so a listener set by setListener before or after
     * this call still receives the events.
     */
    public void attachActivity(InterstitialActivity activity) {
        this.activity = activity;
        activity.setInterstitialListener(new InterstitialShowListener() {

            @Override
            public void onInterstitialClick() {
                AdSdkFacade.getInstance().trackAdImpression(adData);
                Logger.debug("InterstitialController", "click  ----- pid:" + adData.getPlacementId() + "----adId:" + adData.getAdId());
                // Opens the ad's target asynchronously from the attached activity. The click is
                // forwarded below without waiting for the open result, so an open failure reaches
                // the listener later as an error callback.
                AppUtils.openAsync(InterstitialController.this.activity, adData, new DeepLinkCallback() {
                    @Override
                    public void openFailed(int errorCode, String message) {
                        // The failure may arrive off the main thread, and after release() cleared
                        // the activity, so the error is posted to the main looper before it reaches
                        // the listener.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (null != listener) {
                                    listener.onInterstitialError(errorCode, message);
                                }
                            }
                        });
                        Logger.debug("InterstitialController", "openUrl failed");
                    }

                    @Override
                    public void openSuccess() {
                        Logger.debug("InterstitialController", "openUrl success");
                    }
                });
                if (null != listener) {
                    listener.onInterstitialClick();
                }
            }

            @Override
            public void onInterstitialClose() {
                if (null != listener) {
                    listener.onInterstitialClose();
                }
            }

            @Override
            public void onInterstitialError(int errorCode, String message) {
                if (null != listener) {
                    listener.onInterstitialError(errorCode, message);
                }
            }

            @Override
            public void onInterstitialImpression() {
                Logger.debug("InterstitialController", "onInterstitialImpression");
                AdSdkFacade.getInstance().trackAdClose(adData);
                if (null != listener) {
                    listener.onInterstitialImpression();
                }
            }
        });

    }

    public void setListener(InterstitialShowListener listener) {
        this.listener = listener;
    }

    public InterstitialAd2 getAdData() {
        return adData;
    }

    /**
     * Returns the snapshot from the last showInterstitial instead of re-reading the configuration,
     * so callers get the orientation as it was when the ad was launched.
     */
    public int getCachedOrientation() {
        Logger.debug("InterstitialController", "getOrientation orientation:" + this.orientation);
        return this.orientation;
    }

    /**
     * Clears the activity reference and removes the AdPlacementManager entry keyed by the ad's id.
     * adData itself is kept, so getAdData still returns it afterward. With no ad stored, only the
     * activity is cleared.
     */
    public void release() {
        this.activity = null;
        if (adData != null) {
            String adUnitId = adData.getAdId();
            AdPlacementManager.getInstance().removeVideoSource(adUnitId);
        }
    }
}
