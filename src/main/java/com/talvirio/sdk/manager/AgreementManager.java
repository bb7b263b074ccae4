/*
 * Keeps one shared registry of ads, player controllers and callbacks, each keyed by the ad id, and
 * starts ads from it. loadAgreement parses a VAST response on an AgreementLoadTask. startAd checks
 * the parsed ad, stores it with its callback and a new VastPlayerController under its id, and then
 * either opens the video activity or starts the controller directly. The getters read those maps
 * back by id and give null for an unknown id. getContext exposes the application context from the
 * last start.
 */
package com.talvirio.sdk.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.talvirio.sdk.agreement.vast.AdInfo2;
import com.talvirio.sdk.agreement.vast.VastPlayerController;

import java.util.HashMap;
import java.util.Map;

public class AgreementManager {

    private Context context = null;
    /**
     * startAd fills the ad, controller and callback maps together for one id. Entries are only
     * replaced by a later start with the same id and are never removed.
     */
    private Map<String, AdInfo2> ads = new HashMap<>();

    private Map<String, VastPlayerController> loaders = new HashMap<>();
    private Map<String, AdCallback> listeners = new HashMap<>();

    private static AgreementManager instance = null;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static AgreementManager getInstance() {

        if (instance == null) {
            instance = new AgreementManager();
        }

        return instance;
    }

    public void putListener(String vastId, AdCallback listener) {
        listeners.put(vastId, listener);
    }

    public VastPlayerController getLoader(String vastId) {
        if (loaders.containsKey(vastId)) {
            return loaders.get(vastId);
        } else {
            return null;
        }
    }

    public AdCallback getListener(String vastId) {
        if (listeners.containsKey(vastId)) {
            return listeners.get(vastId);
        } else {
            return null;
        }
    }

    /**
     * Application context of the last startAd call that had a non-null ad, so no activity is kept.
     * It is null until then, and HttpClient reads it to build the user agent.
     */
    public Context getContext() {
        return context;
    }

    public AdInfo2 getAd(String vastId) {
        if (ads.containsKey(vastId)) {
            return ads.get(vastId);
        } else {
            return null;
        }
    }

    /**
     * The wrapper forwards each callback only when listener is non-null, and it also logs each
     * success. It is given both to the constructor and as the third execute argument, so
     * onParseStart and the later callbacks reach the same object.
     */
    public void loadAgreement(ImageSize imageSize, String response, final AgreementParseListener listener) {
        AgreementParseListener forward = new AgreementParseListener() {
            @Override
            public void onParseSuccess(AdInfo2 ad) {
                Log.e("AgreementManager", "onParseSuccess :" + ad);
                if (listener != null) {
                    listener.onParseSuccess(ad);
                }

            }

            @Override
            public void onParseFailed() {
                if (listener != null) {
                    listener.onParseFailed();
                }
            }

            @Override
            public void onParseStart() {
                if (listener != null) {
                    listener.onParseStart();
                }
            }

            @Override
            public void onParseCancelled() {
                if (listener != null) {
                    listener.onParseCancelled();
                }
            }
        };
        AgreementLoadTask task = new AgreementLoadTask(forward);

        task.execute(imageSize, response, forward);
    }

    public void putLoader(String vastId, VastPlayerController loader) {

        loaders.put(vastId, loader);
    }

    public void putAd(String vastId, AdInfo2 ad) {
        ads.put(vastId, ad);
    }

    /**
     * type 1 opens the video activity for the stored id, and any other type hands the ad straight
     * to the controller. Both rejections report code 132 and return before anything is stored.
     */
    public void startAd(Context context, int type, AdInfo2 ad, AdCallback listener) {

        if (ad == null) {
            if (listener != null) {
                listener.onAdFailed(132, "no ad found.");
            }
            return;
        }

        // This is set before the id check, so the stored context changes even when the ad is then
        // rejected for a missing id.
        this.context = context != null ? context.getApplicationContext() : null;

        String vastId = ad.getAdId();

        if (TextUtils.isEmpty(vastId)) {
            if (listener != null) {
                listener.onAdFailed(132, "missing ad id.");
            }
            return;
        }

        // The ad and callback are stored before the controller starts. openVideoActivity receives
        // only the id.
        putAd(vastId, ad);
        putListener(vastId, listener);

        VastPlayerController loader = new VastPlayerController();
        putLoader(vastId, loader);

        if (type == 1) {
            loader.openVideoActivity(context, vastId);
        } else {
            loader.start(context, ad);
        }
    }

    /**
     * Same as startAd with type 1.
     */
    public void openAd(Context context, AdInfo2 ad, AdCallback listener) {
        startAd(context, 1, ad, listener);
    }
}
