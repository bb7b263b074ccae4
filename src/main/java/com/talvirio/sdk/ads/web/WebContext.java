package com.talvirio.sdk.ads.web;

import android.content.Context;
import android.text.TextUtils;

import com.talvirio.sdk.context.base.BaseContext;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.log.SdkLog;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Postback sub-context of MainContext (key "aiad_postback_context"): pings tracking URLs.
 */
public class WebContext extends BaseContext {
    private final OkHttpClient client = new OkHttpClient();

    public WebContext(MainContext parent, Context context) {
        super(parent, context);
    }

    /**
     * Sends one GET per URL and discards the answers; an empty or malformed URL is skipped.
     */
    public void trackUrls(List<String> urls) {
        if (urls == null) {
            return;
        }
        for (final String url : urls) {
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            Request request;
            try {
                request = new Request.Builder().url(url).get().build();
            } catch (IllegalArgumentException e) {
                SdkLog.logSdk("[WebContext] bad tracking url:" + url);
                continue;
            }
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    SdkLog.logSdk("[WebContext] track failed:" + url + "," + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    response.close();
                }
            });
        }
    }
}
