/*
 * Sends VAST tracking pixels. trackEvent looks up the URL list for one event name in the ad's
 * tracking map, and trackImpression takes the impression list. Both hand the list to send, which
 * issues one GET per non-empty URL through the shared HttpClient. Nothing is retried or returned,
 * and each outcome only goes to the log.
 */
package com.talvirio.sdk.agreement.vast;

import android.text.TextUtils;
import android.util.Log;

import com.talvirio.sdk.manager.http.HttpClient;
import com.talvirio.sdk.manager.http.HttpResponseListener;

import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the tracking pixels of a VAST ad: each URL of a tracking event (start, firstQuartile,
 * midpoint, thirdQuartile, complete, pause, close ...) or of the impressions is requested once
 * with a GET, and the answer is only logged.
 */
public class VastTracker {
    private static VastTracker instance;

    public static VastTracker getInstance() {
        if (instance == null) {
            instance = new VastTracker();
        }
        return instance;
    }

    public void trackEvent(String event, AdInfo2 adInfo) {
        if (adInfo == null || adInfo.getTrackingEvents() == null) {
            return;
        }
        // An event name with no entry in the map yields null, which send ignores.
        send(event, adInfo.getTrackingEvents().get(event));
    }

    public void trackImpression(AdInfo2 adInfo) {
        if (adInfo == null) {
            return;
        }
        send("impression", adInfo.getImpressions());
    }

    private void send(final String event, List<String> urls) {
        if (urls == null) {
            return;
        }
        // Each URL is requested on its own, so an empty entry or a failed request does not stop
        // the rest; the request uses the trimmed URL while the log shows it as given.
        for (final String url : urls) {
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            HttpClient.getInstance().get(url.trim(), new HttpResponseListener() {
                @Override
                public void onSuccess(Response response, String body) {
                    Log.d("VastTracker", "tracked " + event + " url:" + url);
                }

                @Override
                public void onFailure(Request request, Exception e) {
                    Log.d("VastTracker", "track " + event + " failed url:" + url + "," + e);
                }
            });
        }
    }
}
