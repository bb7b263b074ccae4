/*
 * Binds a native ad's picture into this frame. bindNativeAd picks the image url, falling back to
 * the icon url, then adds a centre-cropped ImageView and a click handler. loadImage then fetches
 * the picture through one OkHttp client shared by all instances. A missing or malformed url is
 * reported to the listener at once; otherwise the result arrives later on the main thread after
 * the download.
 */
package com.talvirio.sdk.ads.nativead.custom.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.core.listener.MediaShowListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The media area of a native ad: shows the ad's main image (its icon when it has none), reports
 * when it is shown or failed, and reports clicks on it.
 */
public class NoxMediaView extends FrameLayout {

    /**
     * Created lazily under the class lock in loadImage and reused by every view.
     */
    private static OkHttpClient client;

    public NoxMediaView(Context context) {
        this(context, null);
    }

    public NoxMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindNativeAd(NativeAd2 nativeAd, final MediaShowListener listener) {
        // Rebinding clears the previous image view first.
        removeAllViews();
        String url = nativeAd == null ? null : nativeAd.getImageUrl();
        if (TextUtils.isEmpty(url) && nativeAd != null) {
            url = nativeAd.getIconUrl();
        }
        // When neither url is set, the listener gets error -1 and this call installs no click
        // handler.
        if (TextUtils.isEmpty(url)) {
            if (listener != null) {
                listener.onMediaShowError(-1, "no media");
            }
            return;
        }
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMediaClick();
                }
            }
        });
        loadImage(url, imageView, listener);
    }

    /**
     * Fetches and decodes the image off the main thread, then sets it and reports on the main
     * thread.
     */
    private void loadImage(final String url, final ImageView imageView, final MediaShowListener listener) {
        // OkHttp runs its callbacks on a background thread, so the result is posted to the main
        // looper before the ImageView or the listener is touched.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Request request;
        // OkHttp rejects a malformed url with IllegalArgumentException; that is reported at once,
        // on the calling thread.
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            if (listener != null) {
                listener.onMediaShowError(-1, "bad media url");
            }
            return;
        }
        synchronized (NoxMediaView.class) {
            if (client == null) {
                client = new OkHttpClient();
            }
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                report(null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // An unsuccessful status, a missing body, an undecodable stream (decodeStream
                // returns null) or any decode exception all leave bitmap null and end as a
                // failure; the response is closed in every case.
                Bitmap bitmap = null;
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                    }
                } catch (Exception e) {
                    bitmap = null;
                } finally {
                    response.close();
                }
                report(bitmap);
            }

            // Single path for both outcomes: null reports error -1, otherwise the bitmap is set
            // before success is reported.
            private void report(final Bitmap bitmap) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap == null) {
                            if (listener != null) {
                                listener.onMediaShowError(-1, "media load failed");
                            }
                            return;
                        }
                        imageView.setImageBitmap(bitmap);
                        if (listener != null) {
                            listener.onMediaShowSuccess();
                        }
                    }
                });
            }
        });
    }
}
