package com.talvirio.sdk.manager.http;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.talvirio.sdk.manager.AgreementManager;

import g.a0;
import g.x;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Singleton that sends GET requests and posts every result to the main thread through handler.
 */
public class HttpClient {

    private static HttpClient instance = null;

    private x client;



    /**
     * Main-thread handler; the result runnables post through it.
     */
    Handler handler;

    public HttpClient() {
        initClient();
    }

    /**
     * Returns null when the URL fails isValidUrl, and enqueue reports that as a failure. Params
     * are appended unencoded in key-set order: url with a=1 and b=2 gives url?a=1&b=2.
     */
    private a0 buildRequest(String url, Bundle params) {

        if(!isValidUrl(url)){
            return null;
        }
        int i = 0;

        StringBuilder query = new StringBuilder();

        if (params != null) {

            Set<String> keys = params.keySet();

            for (String key : keys) {

                if (i == 0) {
                    query.append("?");
                } else {

                    query.append("&");
                }

                query.append(key);
                query.append("=");
                query.append(params.get(key));

                i++;
            }
        }

        StringBuilder sbr = new StringBuilder();

        sbr.append(url);
        sbr.append(query.toString());

        return new a0.a_2().i(sbr.toString())
                .c()
                .h("User-Agent")
                .a("User-Agent",getUserAgent())
                .b();

    }

    /**
     * Uses the WebView default agent on API 17 and above when AgreementManager holds a context.
     * Otherwise, or if that call throws, it falls back to the http.agent system property.
     */
    private static String getUserAgent() {
        String userAgent = "";
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                Context ctx = AgreementManager.getInstance().getContext();
                if (ctx != null) {
                    userAgent = WebSettings.getDefaultUserAgent(ctx);
                }else {
                    userAgent = System.getProperty("http.agent");
                }
            } catch (Exception e) {
                userAgent = System.getProperty("http.agent");
            }
        } else {
            userAgent = System.getProperty("http.agent");
        }
        // Escape characters outside printable ASCII so the header value stays valid
        StringBuffer sb = new StringBuffer();
        for (int i = 0, length = userAgent.length(); i < length; i++) {
            char c = userAgent.charAt(i);
            if (c <= '\u001f' || c >= '\u007f') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    /**
     * Each of the four builder settings is given 10 seconds.
     */
    private void initClient() {
        client = new x.b_2()
                .d(10, TimeUnit.SECONDS)
                .c(10,TimeUnit.SECONDS)
                .f(10,TimeUnit.SECONDS)
                .g(10,TimeUnit.SECONDS)
                .b();

        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Only the prefix is checked, so any string starting with http passes, https included.
     */
    private boolean isValidUrl(String url){
        return !TextUtils.isEmpty(url) && (url.startsWith("http") || url.startsWith("https"));
    }

    /**
     * A null request still fails asynchronously on the main thread with an IOException, so callers
     * always get the callback on the same thread.
     */
    private void enqueue(final a0 request, final HttpResponseListener listener) {
         if(request == null){
             handler.post(new Runnable() {
                 @Override
                 public void run() {
                     if(listener != null){
                         listener.onFailure(null,new IOException("invalid request url"));
                     }
                 }
             });
             return;
         }

        client.a(request).o(new OkHttpCallback(this,listener,request));

    }


    public void get(final String url, final Bundle params, final HttpResponseListener listener) {
        a0 request = buildRequest(url,params);
        enqueue(request,listener);
    }

    public void get(final String url, final HttpResponseListener listener) {
        get(url,null,listener);
    }



}
