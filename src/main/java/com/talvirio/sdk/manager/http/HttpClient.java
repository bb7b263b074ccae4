/*
 * Wraps OkHttp for the SDK's network calls and delivers every result on the main thread through
 * one Handler created with the clients. It keeps two clients: one with 10-second limits for
 * ordinary requests, and a download client derived from it. get builds a query url and hands
 * replies to OkHttpCallback. request sends JSON and maps the reply into an HttpResponse.
 * getStatusCode blocks for a status, and downloadFile writes to a temporary file, renames it and
 * records its length. Every request carries a User-Agent from getUserAgent, which depends on the
 * context AgreementManager last stored.
 */
package com.talvirio.sdk.manager.http;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvirio.sdk.core.file.DownloadListener;
import com.talvirio.sdk.core.file.FileCacheManager;
import com.talvirio.sdk.manager.AgreementManager;
import com.talvirio.sdk.net.callback.ResponseCallback;
import com.talvirio.sdk.net.response.HttpResponse;
import com.talvirio.sdk.utils.KeyValueStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpClient {

    /**
     * Created by getInstance on first use. The public constructor can also build separate
     * instances, each with its own clients and handler.
     */
    private static HttpClient instance = null;

    private OkHttpClient client;

    /**
     * For file downloads: no limit on the whole call, so large files can finish.
     */
    private OkHttpClient downloadClient;

    private static final Gson GSON = new Gson();

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * A url with this prefix is sent by request() as a GET without a body.
     */
    private static final String GET_PREFIX = "GET:";



    /**
     * Main-looper handler. OkHttpCallback posts its runnables through it, so HttpResponseListener
     * calls run on the main thread.
     */
    Handler handler;

    public HttpClient() {
        initClient();
    }

    private Request buildRequest(String url, Bundle params) {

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

        return new Request.Builder().url(sbr.toString())
                .get()
                .removeHeader("User-Agent")
                .addHeader("User-Agent",getUserAgent())
                .build();

    }

    /**
     * Uses the WebView default user agent when a context is stored and the API level is 17 or
     * higher. Otherwise it uses the JVM http.agent property, and any exception from WebSettings
     * also falls back to that property.
     */
    private static String getUserAgent() {
        String userAgent = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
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
        // A JVM without the http.agent property gives null here.
        if (userAgent == null) {
            userAgent = "";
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

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    private void initClient() {
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10,TimeUnit.SECONDS)
                .writeTimeout(10,TimeUnit.SECONDS)
                .callTimeout(10,TimeUnit.SECONDS)
                .build();
        // newBuilder copies every setting of client, so only the call limit (0 means none) and the
        // read limit differ. The 10-second connect and write limits are inherited.
        downloadClient = client.newBuilder().callTimeout(0, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

        handler = new Handler(Looper.getMainLooper());
    }

    private boolean isValidUrl(String url){
        return !TextUtils.isEmpty(url) && (url.startsWith("http") || url.startsWith("https"));
    }

    private void enqueue(final Request request, final HttpResponseListener listener) {
         // A null request comes from buildRequest rejecting the url. The failure is still posted
         // rather than called directly, so the listener runs on the main thread just as it does
         // for network errors.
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

        // OkHttpCallback reads the body on OkHttp's thread and posts the listener call to handler.
        client.newCall(request).enqueue(new OkHttpCallback(this,listener,request));

    }


    public void get(final String url, final Bundle params, final HttpResponseListener listener) {
        Request request = buildRequest(url,params);
        enqueue(request,listener);
    }

    public void get(final String url, final HttpResponseListener listener) {
        get(url,null,listener);
    }




    /**
     * Sends the entity as a JSON POST body, or a GET when the url starts with "GET:", and reads
     * the JSON answer into type. The callback runs on the main thread: onSuccess for HTTP 2xx
     * with a JSON answer (errNum and message from its "code" and "msg"), onFailure otherwise.
     */
    public <T> void request(String url, Object entity, final Class<T> type, final ResponseCallback<T> callback) {
        boolean isGet = url != null && url.startsWith(GET_PREFIX);
        String target = isGet ? url.substring(GET_PREFIX.length()) : url;
        Request request;
        try {
            if (!isValidUrl(target)) {
                throw new IllegalArgumentException("invalid request url");
            }
            Request.Builder builder = new Request.Builder().url(target).header("User-Agent", getUserAgent());
            if (isGet) {
                builder.get();
            } else {
                // entity is serialized with Gson, so a null entity is sent as the JSON text null.
                builder.post(RequestBody.create(GSON.toJson(entity), JSON_TYPE));
            }
            request = builder.build();
        } catch (Exception e) {
            // Any error before sending, including a url that Request.Builder rejects, is reported
            // with errNum -1 and no data.
            deliver(callback, false, new HttpResponse<T>(-1, "invalid request url: " + target, null));
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, false, new HttpResponse<T>(-1, String.valueOf(e), null));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the body on every path, including the early non-2xx
                // return.
                try (ResponseBody body = response.body()) {
                    String text = body == null ? "" : body.string();
                    // The body is read before the status check, so a non-2xx reply is consumed and
                    // then reported with its HTTP code and reason phrase.
                    if (!response.isSuccessful()) {
                        deliver(callback, false, new HttpResponse<T>(response.code(), response.message(), null));
                        return;
                    }
                    int errNum = 0;
                    String message = "";
                    // A malformed body throws and is reported as "bad response". A body that Gson
                    // maps to null, such as JSON null, ends as "empty response" below.
                    JsonElement json = JsonParser.parseString(text);
                    if (json.isJsonObject()) {
                        JsonObject obj = json.getAsJsonObject();
                        // code and msg are read only from a top-level object. For example,
                        // {"code":0,"msg":"ok"} gives errNum 0 and message "ok". A code string
                        // that is not a number throws and lands in the catch as "bad response".
                        if (obj.has("code") && obj.get("code").isJsonPrimitive()) {
                            errNum = obj.get("code").getAsInt();
                        }
                        if (obj.has("msg") && obj.get("msg").isJsonPrimitive()) {
                            message = obj.get("msg").getAsString();
                        }
                    }
                    T data = GSON.fromJson(json, type);
                    if (data == null) {
                        deliver(callback, false, new HttpResponse<T>(response.code(), "empty response", null));
                        return;
                    }
                    // Success here means HTTP 2xx and non-null data. The body's errNum is passed
                    // on for the callback to judge and is not checked here.
                    deliver(callback, true, new HttpResponse<T>(errNum, message, data));
                } catch (Exception e) {
                    deliver(callback, false, new HttpResponse<T>(-1, "bad response: " + e, null));
                }
            }
        });
    }

    /**
     * Does nothing for a null callback. Otherwise it posts the call, so onSuccess and onFailure
     * always run later on the main thread.
     */
    private <T> void deliver(final ResponseCallback<T> callback, final boolean success, final HttpResponse<T> response) {
        if (callback == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    callback.onSuccess(response);
                } else {
                    callback.onFailure(response);
                }
            }
        });
    }

    /**
     * Blocking GET; the HTTP status, or -1 when no answer came. Call it off the main thread.
     */
    public int getStatusCode(String url) {
        if (!isValidUrl(url)) {
            return -1;
        }
        // try-with-resources closes the response. A malformed url throws inside the try and is
        // caught, giving -1.
        try (Response response = client.newCall(new Request.Builder().url(url)
                .header("User-Agent", getUserAgent()).build()).execute()) {
            return response.code();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Saves the file under the file cache directory dir. Its length is kept in the store
     * "mmkv_" + tag + "_file_size" under fileName, so a reader can tell a complete file. The
     * listener gets, on the main thread, "1" and the path, or "-1" and null.
     */
    public void downloadFile(final Context context, String url, final String fileName, final String dir,
                             final String tag, final DownloadListener listener) {
        Request request;
        try {
            // A url that the builder rejects, such as null or malformed, throws here and is
            // reported as failure.
            request = new Request.Builder().url(url).header("User-Agent", getUserAgent()).build();
        } catch (Exception e) {
            notifyDownload(listener, "-1", null);
            return;
        }
        downloadClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyDownload(listener, "-1", null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        notifyDownload(listener, "-1", null);
                        return;
                    }
                    File target = new File(FileCacheManager.getInstance(context).getDir(dir), fileName);
                    // Bytes go to fileName.part first and are renamed only after the copy
                    // completes, so this method never leaves a partial file under target's name.
                    File part = new File(target.getPath() + ".part");
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                        }
                    }
                    // renameTo reports failure by returning false. The part file is then deleted
                    // and the download is reported as failed.
                    if (!part.renameTo(target)) {
                        part.delete();
                        notifyDownload(listener, "-1", null);
                        return;
                    }
                    // The length is taken from the renamed file on disk after the rename succeeds.
                    // For example, tag "video" writes to the store "mmkv_video_file_size".
                    KeyValueStore.getInstance(context).putLong("mmkv_" + tag + "_file_size", fileName, target.length());
                    notifyDownload(listener, "1", target.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                    // A copy error lands here before the rename, so target is untouched and the
                    // listener gets "-1".
                    notifyDownload(listener, "-1", null);
                }
            }
        });
    }

    /**
     * Skips a null listener. Otherwise it posts, so onDownloadComplete runs on the main thread.
     */
    private void notifyDownload(final DownloadListener listener, final String result, final String path) {
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadComplete(result, path);
            }
        });
    }
}
