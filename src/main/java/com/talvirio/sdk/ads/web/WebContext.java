/*
 * Fires tracking pings: for each URL in the list it issues an HTTP GET through the shared
 * HttpClient and ignores the response.
 */
package com.talvirio.sdk.ads.web;

import android.content.Context;
import android.text.TextUtils;

import com.talvirio.sdk.context.base.BaseContext;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.log.SdkLog;
import com.talvirio.sdk.manager.http.HttpClient;
import com.talvirio.sdk.manager.http.HttpResponseListener;

import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Postback sub-context of MainContext (key "aiad_postback_context"): pings tracking URLs.
 */
public class WebContext extends BaseContext {

    public WebContext(MainContext parent, Context context) {
        super(parent, context);
    }

    /**
     * Sends one GET per URL and discards the answers; empty URLs are skipped.
     */
    public void trackUrls(List<String> urls) {
        // A null list does nothing.
        if (urls == null) {
            return;
        }
        for (final String url : urls) {
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            // Each request stands alone, so a failing URL is logged without stopping the rest. A
            // URL listed twice is fetched twice.
            HttpClient.getInstance().get(url, new HttpResponseListener() {
                @Override
                public void onSuccess(Response response, String jsonString) {
                }

                @Override
                public void onFailure(Request request, Exception e) {
                    SdkLog.logSdk("[WebContext] track failed:" + url);
                }
            });
        }
    }
}
