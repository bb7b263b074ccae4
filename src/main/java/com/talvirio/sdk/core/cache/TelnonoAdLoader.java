/*
 * load checks its arguments, sends an SDKRequestEntity through HttpClient and, on a usable answer,
 * hands over to cacheResources. cacheResources starts every download at once and counts their
 * completions down to a single callback. The counter lives in one-element arrays so the anonymous
 * callbacks can change it, and every DownloadCallback runs on the main looper.
 */
package com.talvirio.sdk.core.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.talvirio.sdk.core.model.AdMaterial;
import com.talvirio.sdk.entity.KSAppEntity;
import com.talvirio.sdk.entity.SDKRequestEntity;
import com.talvirio.sdk.export.AiadMessage;
import com.talvirio.sdk.manager.http.HttpClient;
import com.talvirio.sdk.net.callback.ResponseCallback;
import com.talvirio.sdk.net.response.HttpResponse;
import com.talvirio.sdk.web.config.ApiUrls;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads one video or interstitial ad of the SDK's own network ("Telnono") from the ad server
 * (ApiUrls.VIDEO_AD_URL; answer {code, msg, data: material, templateUrl}) and caches what the
 * screens show from local files: the video, the end cards and the icon, and the web video
 * template when the answer names one. The ad counts as loaded once its video is cached (an ad
 * without video needs none); images that fail to download are only left out.
 */
public class TelnonoAdLoader {

    /** Answer of a video ad request. */
    public static class VideoAdResponseEntity {
        AdMaterial data;
        String templateUrl;
    }

    public interface Callback {
        void onLoaded(AdMaterial material);

        void onFailed(int code, String message);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The callback runs on the main thread.
     */
    public void load(final Context context, KSAppEntity appInfo, final String placementId, final Callback callback) {
        if (context == null || appInfo == null || TextUtils.isEmpty(placementId)) {
            // Code 1010 is reported without any network request when the context, the app info or
            // the placement id is missing.
            fail(callback, 1010, "params error");
            return;
        }
        SDKRequestEntity request = new SDKRequestEntity();
        request.initRequestEntity(context, appInfo.getAppkey(), placementId, appInfo.getToken());
        HttpClient.getInstance().request(ApiUrls.VIDEO_AD_URL, request, VideoAdResponseEntity.class,
                new ResponseCallback<VideoAdResponseEntity>() {
                    @Override
                    public void onSuccess(HttpResponse<VideoAdResponseEntity> response) {
                        // A nonzero error number from the server is passed on unchanged as the
                        // failure code, together with the server's message.
                        if (response.getErrNum() != 0) {
                            fail(callback, response.getErrNum(), response.getMessage());
                            return;
                        }
                        VideoAdResponseEntity answer = response.getData();
                        if (answer == null || answer.data == null) {
                            fail(callback, 2004, AiadMessage.getMsg(context, 2004));
                            return;
                        }
                        cacheResources(context, answer, callback);
                    }

                    @Override
                    public void onFailure(HttpResponse<VideoAdResponseEntity> response) {
                        // Transport failures always report 1001, whatever error number the
                        // response carries.
                        fail(callback, 1001, response.getMessage());
                    }
                });
    }

    private void cacheResources(final Context context, VideoAdResponseEntity answer, final Callback callback) {
        final AdMaterial material = answer.data;
        List<String> images = new ArrayList<>();
        // Images are de-duplicated, so a URL used both as an end card and as the icon is
        // downloaded and counted once.
        for (String url : new String[]{material.getWebImageUrl(), material.getNativeImageUrl(), material.getIconUrl()}) {
            if (!TextUtils.isEmpty(url) && !images.contains(url)) {
                images.add(url);
            }
        }
        // One slot for each distinct image plus one for the video; with no video, that slot is
        // released by the direct done.run below. Example: a web image, a native image equal to it,
        // an icon and a video give 2 + 1 = 3.
        final int[] pending = {images.size() + 1};
        final boolean[] videoFailed = {false};
        final Runnable done = new Runnable() {
            @Override
            public void run() {
                // Whichever completion arrives last decides the outcome; the earlier ones only
                // count down.
                if (--pending[0] > 0) {
                    return;
                }
                // Only the video's result matters here; failed image or template downloads never
                // make the load fail.
                if (videoFailed[0]) {
                    fail(callback, 2011, AiadMessage.getMsg(context, 2011));
                } else if (callback != null) {
                    callback.onLoaded(material);
                }
            }
        };
        for (String url : images) {
            CacheManager.getInstance().download(context, url, new DownloadCallback() {
                @Override
                public void onFinish(String localUrl) {
                    done.run();
                }
            });
        }
        // The slot is reserved before the download starts so the count includes it. The file is
        // saved under the fixed name index.html, where getTemplateUrl looks for it.
        if (!TextUtils.isEmpty(answer.templateUrl) && CacheManager.getInstance().getTemplateUrl(context) == null) {
            pending[0]++;
            new DownloadTask(CacheManager.TEMPLATE_DIR, "index.html").execute(context, answer.templateUrl, new DownloadCallback() {
                @Override
                public void onFinish(String localUrl) {
                    done.run();
                }
            });
        }
        if (TextUtils.isEmpty(material.getVideoUrl())) {
            // No video: release the video slot directly. videoFailed stays false, so the load
            // succeeds once the other downloads finish.
            done.run();
            return;
        }
        CacheManager.getInstance().download(context, material.getVideoUrl(), new DownloadCallback() {
            @Override
            public void onFinish(String localUrl) {
                // A null local URL means the video download failed; that failure is reported only
                // after all the other downloads have finished.
                videoFailed[0] = localUrl == null;
                done.run();
            }
        });
    }

    /**
     * Posts even when already on the main thread, so failure callbacks always arrive
     * asynchronously.
     */
    private void fail(final Callback callback, final int code, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFailed(code, message);
                }
            }
        });
    }
}
