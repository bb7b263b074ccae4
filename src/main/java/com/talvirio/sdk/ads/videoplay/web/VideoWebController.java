/*
 * Runs an own-network video ad inside a WebView: one shared instance holds the current ad, its
 * callbacks, the hosting activity and the play flags. show() stores the ad and starts
 * AdContainerActivity. The WebView is then built through bindActivity() and init() or
 * getWebView(), loadVideoPage() loads the cached HTML template, and playVideo() hands the template
 * a JSON config by calling a named JavaScript function. Methods fed by template strings
 * (handlePlayResult, reportEvent, handleClick, saveFile) update the reward and completion flags.
 * closeAdContainer() and skip() read those flags when they finish the activity and mark the
 * placement unavailable. Because every field lives on the one instance, a new show() replaces the
 * previous ad's state and destroys its WebView.
 */
package com.talvirio.sdk.ads.videoplay.web;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.ads.configration.PlacementCache;
import com.talvirio.sdk.ads.mediation.VideoAdCallback;
import com.talvirio.sdk.analytics.SaProxyRegistry;
import com.talvirio.sdk.common.util.Logger;
import com.talvirio.sdk.util.DurationParser;
import com.talvirio.sdk.core.cache.CacheManager;
import com.talvirio.sdk.core.cache.DownloadCallback;
import com.talvirio.sdk.core.cache.DownloadTask;
import com.talvirio.sdk.core.model.AdInfo2;
import com.talvirio.sdk.core.model.AdMaterial;
import com.talvirio.sdk.core.rewarded.RewardedContext;
import com.talvirio.sdk.export.AiadMessage;
import com.talvirio.sdk.export.listener.OnVideoPlacementAvailableListener;
import com.talvirio.sdk.report.ActionLogReporter;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.utils.JsonUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoWebController {
    private static final String TAG = "NoxWebViewController";
    private static VideoWebController instance = null;

    /**
     * May be null; every call through it is null-checked, so events are silently dropped when no
     * callback was given.
     */
    private VideoAdCallback videoAdCallback;// 主要回调
    private WebView webView = null;
    /**
     * Set by show(). closeAdContainer, skip, playVideo, handlePlayResult and isVideoType
     * dereference it without a check, so show() must run before any of them.
     */
    private AdInfo2 adInfo;
    /**
     * Set by bindActivity() and cleared by reset(). It is cast to AdContainerActivity in several
     * places, so it must be that class. injectJs posts work onto this activity's UI thread.
     */
    private Activity activity; // 视频activity
    /**
     * Given by show() and replaced by init(). It is used for cache lookups, error messages and
     * orientation. After reset() nulls it, getOrientation() falls back to portrait.
     */
    private Context context;
    private boolean isReady = false;
    /**
     * Set only by a successful play result on ad type 3. closeAdContainer() reports the reward
     * once and then clears it.
     */
    private boolean rewardGranted = false;// 激励
    /**
     * Set true once loadVideoPage() has requested the template and cleared by reset().
     * notifyVisible and notifyInvisible send nothing while it is false.
     */
    private boolean isLoaded = false;
    /**
     * Set by every handlePlayResult call, success or failure. Cleared by show() and
     * resetPlayResult().
     */
    private boolean playResultFlag = false;// 视频播放结果
    /**
     * Set only when the play result status is "0". closeAdContainer() then also sends
     * "ad_finish_close".
     */
    private boolean playFinished = false;// 视频是否播放完成（点击关闭按钮，视频不可见，统计用）
    private OnVideoPlacementAvailableListener placementAvailableListener; // js调sdk的方法，设置可用的监听
    /**
     * Only 0 selects the web image and web end-card URLs. Any other value, the default 2 included,
     * selects the native ones.
     */
    private int displayMode = 2;
    /**
     * When true, playVideo() returns without sending a config and saveFile() starts downloads;
     * when false, saveFile() does nothing.
     */
    private boolean isDownLoadMode = false;
    /**
     * Computed by prepareData() from the current ad's material.
     */
    private boolean endCardReady = false;

    /**
     * Creates the single instance lazily on the first call. Every later call returns that same
     * object, so all ads share the fields above.
     */
    public static VideoWebController getInstance() {
        if (instance == null) {
            instance = new VideoWebController();
            Logger.debug(TAG, "NoxWebViewController is used");
        }
        return instance;
    }

    /**
     * Shows an own-network video ad in AdContainerActivity, whose WebView plays it through the
     * cached video template; callback hears the video events, availableListener the placement's
     * availability after close.
     */
    public void show(Context context, AdInfo2 adInfo, VideoAdCallback callback, OnVideoPlacementAvailableListener availableListener) {
        // The old WebView goes first, so the next getWebView() builds a fresh one for this ad
        // instead of reusing the previous ad's page.
        destroyWebView();
        this.context = context;
        this.adInfo = adInfo;
        this.videoAdCallback = callback;
        this.placementAvailableListener = availableListener;
        // Per-ad flags are cleared so an earlier ad's reward or completion cannot leak into this
        // ad's close. isLoaded is not cleared here; reset() clears it.
        this.rewardGranted = false;
        this.playFinished = false;
        this.playResultFlag = false;
        Intent intent = new Intent(context, AdContainerActivity.class);
        // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a non-Activity
        // context such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Works out whether the ad has the title or icon that the bottom banner shows.
     */
    public void prepareData() {
        // A missing ad or missing material yields false.
        AdMaterial material = adInfo == null ? null : adInfo.getMaterial();
        // True when at least one of the two is non-empty. For example, an empty title with a
        // non-empty icon URL gives true, and both null or empty gives false.
        endCardReady = material != null && (!TextUtils.isEmpty(material.getTitle()) || !TextUtils.isEmpty(material.getIconUrl()));
    }

    public boolean isEndCardReady() {
        return endCardReady;
    }

    /**
     * The app's current orientation (Configuration.ORIENTATION_PORTRAIT is 1), which the screen
     * keeps.
     */
    public int getOrientation() {
        // This case is reached after reset(), which nulls context.
        if (context == null) {
            return Configuration.ORIENTATION_PORTRAIT;
        }
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * The template started the video: reported like the start of the native player.
     */
    public void onPlayStart() {
        // With no ad set, nothing is reported and the callback never hears onVideoStart.
        if (getAdInfo() == null) {
            return;
        }
        AdSdkFacade.getInstance().trackAdClose(getAdInfo());
        SaProxyRegistry.getInstance().trackEvent(getAdInfo().getPlacementId(), "start");
        if (null != videoAdCallback) {
            videoAdCallback.onVideoStart();
        }
    }

    public void notifyInvisible() {
        // This guard keeps the visibility call from being sent before the template page has been
        // requested.
        if (isLoaded) {
            // buildJsCall turns this into the script text "viewInvisible();".
            String js = buildJsCall("viewInvisible");
            injectJs(js);
        }
    }

    /**
     * Nulling the field after destroy() lets getWebView() and init() build a new WebView later; a
     * destroyed WebView must not be reused.
     */
    public void destroyWebView() {
        if (null != webView) {
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Clears only the activity, the context and the loaded flag. The ad, the callbacks and the
     * play flags stay, so later calls still see the last ad.
     */
    public void reset() {
        if (getAdInfo() != null) {
            getAdInfo().getAdType();
        }
        if (getAdInfo() != null) {
            getAdInfo().getAdType();
        }
        context = null;
        activity = null;
        isLoaded = false;
    }

    /**
     * 视图可见
     */
    public void notifyVisible() {
        // Sends "viewVisible();" to the page, but only after loadVideoPage() has run.
        if (isLoaded) {
            String js = buildJsCall("viewVisible");
            injectJs(js);
        }
    }

    public void loadVideoPage() {
        // The template comes from the local cache. getWebView() creates the WebView from the bound
        // activity if none exists yet.
        String url = CacheManager.getInstance().getTemplateUrl(context);
        Logger.debug(TAG, "controller cache path:" + url);
        getWebView().loadUrl(url);
        // Marks that the load was requested, not that the page has finished loading.
        isLoaded = true;
    }


    public WebView createWebView(Context context) {
        WebView wv = new WebView(context);
        WebSettings settings = wv.getSettings();
        // The template needs JavaScript and DOM storage to run its player and reach the bridge
        // object.
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        // setMediaPlaybackRequiresUserGesture exists from API 17. Turning it off lets the template
        // start the video without a tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        wv.setBackgroundColor(Color.BLACK);
        wv.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        wv.setWebViewClient(new WebViewClientImpl());
        wv.setWebChromeClient(new WebChromeClientImpl());
        // Page scripts reach a JsBridge instance under the global name NoxAd.
        wv.addJavascriptInterface(new JsBridge(), "NoxAd");
        // Downloads the page triggers are only logged; the WebView itself fetches nothing.
        wv.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Logger.debug(TAG, "createWeb=====>url:" + url + "-----userAgent:" + userAgent + "-----contentDisposition:" + contentDisposition + "----mimetype:" + mimetype + "----contentLength:" + contentLength);
            }
        });
        return wv;
    }

    /**
     * Only logs and then defers to the default WebChromeClient behaviour. Being static, it holds
     * no reference to the controller.
     */
    private static class WebChromeClientImpl extends WebChromeClient {
        public WebChromeClientImpl() {
            super();
        }

        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            Logger.debug(TAG, "onProgressChanged---->progress:" + newProgress);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
            Logger.debug(TAG, "onGeolocationPermissionsShowPrompt");
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Logger.debug(TAG, "onConsoleMessage---->" + consoleMessage.message());
            return super.onConsoleMessage(consoleMessage);

        }

        @Override
        public void onHideCustomView() {
            Logger.debug(TAG, "NoxWebChromeClient=====>onHideCustomView====>>>");
            super.onHideCustomView();
        }

        @Override
        public void onShowCustomView(android.view.View view, WebChromeClient.CustomViewCallback callback) {
            Logger.debug(TAG, "NoxWebChromeClient=====>onShowCustomView====>>>" + view);
            super.onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            Logger.debug(TAG, "NoxWebChromeClient==older===>onShowCustomView====>>>" + view);
            super.onShowCustomView(view, requestedOrientation, callback);
        }
    }

    /**
     * Every override logs and then defers to WebViewClient, so URL loading and request
     * interception keep their default behaviour.
     */
    private static class WebViewClientImpl extends WebViewClient {

        public WebViewClientImpl() {
            super();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.debug(TAG, "onReceivedError---older--->" + errorCode + "---message:" + description);

        }

        /**
         * This overload is the one used from API 23. The overload above handles older devices.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Logger.debug(TAG, "onReceivedError--->" + error.getErrorCode() + "---message:" + error.getDescription().toString());

        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Logger.debug(TAG, "shouldInterceptRequest--->" + request.toString());

            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            Logger.debug(TAG, "shouldInterceptRequest----normal:" + url);
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * The method name is inserted unescaped, so it must be a plain JavaScript function name. For
     * example, "viewVisible" becomes "viewVisible();".
     */
    public String buildJsCall(String method) {
        return method + "();";
    }

    /**
     * Wraps the escaped argument in single quotes. For example, method play with args {"a":"x'y"}
     * gives play('{\"a\":\"x\'y\"}');
     */
    public String buildJsCallWithArg(String method, String args) {
        return method + "('" + escapeJsString(args) + "');";
    }

    private static String escapeJsString(String value) {
        // A null value becomes the four characters null inside the quotes, so the page receives
        // the string 'null', not JavaScript null.
        if (value == null) {
            return "null";
        }
        // The extra 16 is only the builder's starting capacity; it grows as escapes are added.
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                // The backslash is escaped first in the switch order, so the escapes added for
                // other characters are not escaped a second time.
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                // A javascript: URL given to loadUrl is percent-decoded, so % is written as \x25
                // to keep the text unchanged. Angle brackets are escaped so no raw < or > appears
                // in the output.
                case '%': sb.append("\\x25"); break;
                case '<': sb.append("\\x3c"); break;
                case '>': sb.append("\\x3e"); break;
                // U+2028 and U+2029 end a line inside older JavaScript string literals, so they
                // must be escaped to keep the literal whole.
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Finishes the screen, reports close and marks the placement unavailable without ever
     * reporting a reward. Unlike closeAdContainer, it resets the type-one state whatever the ad
     * type is. It needs adInfo to be set.
     */
    public void skip() {
        if (null != activity) {
            activity.finish();
        }
        if (null != videoAdCallback) {
            videoAdCallback.onVideoClose();
        }
        if (placementAvailableListener != null) {
            placementAvailableListener.onVideoPlacementAvailableListener(getAdInfo().getPlacementId(), false);
        }
        Logger.debug(TAG, "adSkip---available---placementId:" + getAdInfo().getPlacementId() + "---available:false");

        AdPlacementManager.getInstance().setTypeOneState(getAdInfo().getPlacementId(), 0);
    }


    /**
     * The cast means that binding any Activity other than AdContainerActivity throws
     * ClassCastException.
     */
    public void bindActivity(Activity activity) {
        this.activity = activity;
        AdContainerActivity videoActivity = (AdContainerActivity) this.activity;
        videoActivity.setOpenCallback(new AdContainerActivity.OpenCallback() {
            @Override
            public void openSuccess() {

            }

            @Override
            public void openFailed(int errorCode, String msg) {
                if (null != videoAdCallback) {
                    videoAdCallback.onVideoError(errorCode, msg);
                }
            }
        });
    }

    public void prepareConfig(VideoConfig videoConfig) {

    }

    public void setPrepared(boolean prepared) {

    }

    /**
     * Order of steps: finish the screen, report close, report any reward, reset the placement
     * state, then tell the listener the placement is unavailable.
     */
    public void closeAdContainer() {
        if (null != activity) {
            activity.finish();
        }
        if (null != videoAdCallback) {
            videoAdCallback.onVideoClose();
        }
        // The reward is reported after onVideoClose and then cleared, so a second close does not
        // report it again.
        if (rewardGranted) {
            if (videoAdCallback != null) {
                // The amount comes from the placement's configuration. For example, a reward
                // amount of 50 is sent as onVideoAdEvent("50", placementId).
                int coins = AdPlacementManager.getInstance().getPlacement(getAdInfo().getPlacementId()).getRewardAmount();
                videoAdCallback.onVideoAdEvent(String.valueOf(coins), getAdInfo().getPlacementId());
            }
            rewardGranted = false;
        }
        // Type 3 resets the type-three state and type 1 resets the type-one state; any other type
        // leaves both untouched.
        int adType = getAdInfo().getAdType();
        if (adType == 3) {
            AdPlacementManager.getInstance().setTypeThreeState(getAdInfo().getPlacementId(), 0);
        }
        if (adType == 1) {
            AdPlacementManager.getInstance().setTypeOneState(getAdInfo().getPlacementId(), 0);
        }
        if (placementAvailableListener != null) {
            placementAvailableListener.onVideoPlacementAvailableListener(getAdInfo().getPlacementId(), false);
        }
        Logger.debug(TAG, "closeAdContainer---available---placementId:" + getAdInfo().getPlacementId() + "---available:false");
        //close按钮点击，统计完成时的曝光点击（视频播放完成，点击关闭）
        if (playFinished) {
            // playFinished is not cleared here; the next show() clears it.
            SaProxyRegistry.getInstance().trackEvent(getAdInfo().getPlacementId(), "ad_finish_close");
        }
    }

    /**
     * Builds a VideoConfig for the current ad, turns it into JSON and calls the page function
     * named by videoMethod with that JSON as a single string argument.
     */
    public void playVideo(String videoMethod) {
        if (isDownLoadMode) {
            return;
        }
        Logger.debug(TAG, "getConfig---createView:" + getAdInfo().getMaterial().getCreativeViewUrls());
        VideoConfig vc = new VideoConfig();
        String videoUrl = getAdInfo().getMaterial().getVideoUrl();
        // A cached local copy is preferred; otherwise the remote URL is sent as is.
        String videoPath = CacheManager.getInstance().getCachedPath(context, videoUrl);
        Logger.debug(TAG, "getConfig=====>videoPath:" + videoPath);
        vc.setVideoUrl((videoPath != null) ? videoPath : videoUrl);
        // The null check comes after setVideoUrl. With no video URL, the caller gets error 2006
        // and nothing is injected.
        if (null == videoUrl) {
            if (null != videoAdCallback) {
                videoAdCallback.onVideoError(2006, AiadMessage.getMsg(context, 2006));
            }
            return;
        }
        // Type 1 sends scene "video" and type 3 sends "reward". Any other type leaves the scene
        // unset.
        if (getAdInfo().getAdType() == 1) {
            vc.setScene("video");

        } else if (getAdInfo().getAdType() == 3) {
            vc.setScene("reward");
        }
        // Build.VERSION.SDK_INT is the device's Android API level.
        vc.setSdkVersion(Build.VERSION.SDK_INT);

        vc.setDisplayMode(String.valueOf(getDisplayMode()));

        String duration = getAdInfo().getMaterial().getDuration();
        String videoTime;
        try {
            // Any failure while parsing the duration sends an empty videoTime instead of aborting
            // playback.
            videoTime = String.valueOf(DurationParser.parseDuration(duration));
        } catch (Exception e) {
            e.printStackTrace();
            videoTime = "";
        }
        Logger.debug(TAG, "videoTimes====>" + videoTime);
        vc.setVideoTime((videoTime));
        Logger.debug(TAG, "videoTime----" + getAdInfo().getMaterial().getDuration());


        String imageUrl;
        // Mode 0 prefers the web image and falls back to the native one; every other mode does the
        // reverse. For example, the default mode 2 tries the native image first.
        if (getDisplayMode() == 0) {
            imageUrl = getAdInfo().getMaterial().getWebImageUrl();
            if ((null == imageUrl) && (null != getAdInfo().getMaterial().getNativeImageUrl())) {
                imageUrl = getAdInfo().getMaterial().getNativeImageUrl();
            }
        } else {
            imageUrl = getAdInfo().getMaterial().getNativeImageUrl();
            if ((null == imageUrl) && (null != getAdInfo().getMaterial().getWebImageUrl())) {
                imageUrl = getAdInfo().getMaterial().getWebImageUrl();
            }
        }
        // A cached copy of the chosen image is preferred. A null imageUrl is passed to the cache
        // lookup as is.
        String imagePath = CacheManager.getInstance().getCachedPath(context, imageUrl);
        vc.setImageUrl((imagePath != null) ? imagePath : imageUrl);
        prepareConfig(vc);
        String config = JsonUtils.toJson(vc);
        Logger.debug(TAG, "getConfig---->" + config);

        // The JSON is escaped into a single-quoted literal by buildJsCallWithArg.
        injectJs(buildJsCallWithArg(videoMethod, config));
        if (videoAdCallback != null) {
            // Fired once the injection has been posted to the UI thread, not when the video
            // actually starts.
            videoAdCallback.onVideoPlaying();
        }
    }

    public AdInfo2 getAdInfo() {
        return adInfo;
    }

    /**
     * Creates the WebView only once. Later calls keep the existing WebView even when they pass a
     * different context, though they still replace the stored context.
     */
    public void init(Context context) {
        this.context = context;
        if (null == webView) {
            webView = createWebView(context);
        }
        setPrepared(true);
    }

    public void handlePlayResult(String cmd) {
        // The flag is raised before parsing, so any result, even a failed one, counts as received.
        playResultFlag = true;
        Logger.debug(TAG, "handlePlayResult--->" + cmd);
        DataHolder data = new Gson().fromJson(cmd, DataHolder.class);
        // Status "0" means success. Any other value is treated as a play failure.
        if (TextUtils.equals(data.getData(), "0")) {
            // status "0" means success
            if (getAdInfo().getAdType() == 3) {
                rewardGranted = true;
            }
            playFinished = true;
            // The placement's banner is warmed up and the container's banner is hidden once
            // playback succeeds.
            AdPlacementManager.getInstance().warmUpBanner(context, getAdInfo().getPlacementId());
            if (activity != null) {
                AdContainerActivity videoActivity = (AdContainerActivity) activity;
                videoActivity.hideBanner();
            }
            if (null != videoAdCallback) {
                videoAdCallback.onVideoFinish();
            }
        } else {
            if (null != videoAdCallback) {
                // On failure, playFinished stays false, so a later close does not send the finish
                // event.
                videoAdCallback.onVideoError(2006, AiadMessage.getMsg(context, 2006));
            }
            if (null != activity) {
                activity.finish();
            }
        }

    }

    public Activity getActivity() {
        return activity;
    }


    public void injectJs(final String js) {
        // Under evaluateJavascript, the "javascript:" prefix is read as a JavaScript statement
        // label, so the same text works for both branches.
        final StringBuilder code = new StringBuilder().append("javascript:").append(js);
        // WebView calls must run on the UI thread, so the work is posted through the bound
        // activity. A bound activity and a created WebView are both required.
        instance.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // evaluateJavascript exists from API 19; older devices run the script as a
                // javascript: URL instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(code.toString(), null);
                    Logger.debug(TAG, "injectMethod--->" + "evaluateJavascript:" + code.toString());
                } else {
                    webView.loadUrl(code.toString());
                    Logger.debug(TAG, "injectMethod--->" + "loadUrl:" + code.toString());
                }
            }
        });
    }

    public WebView getWebView() {
        if (webView == null) {
            // Builds the WebView from the bound activity, so bindActivity() must come first when
            // no WebView exists yet.
            init(getActivity());
        }
        return webView;
    }

    public void handleClick(String url) {
        // The click callback fires first. Then the click is handed to the rewarded context
        // registered under "aiad_rewarded_context", which must be registered and be a
        // RewardedContext, or the cast fails.
        if (null != videoAdCallback) {
            videoAdCallback.onVideoClick();
        }
        AdInfo2 finalNoxAd = getAdInfo();
        AdSdkFacade.getInstance().trackAdImpression(getAdInfo());
        RewardedContext rewardedContext = (RewardedContext) ContextRegistry.get("aiad_rewarded_context");
        rewardedContext.onAdClicked(finalNoxAd);
    }

    public int getDisplayMode() {
        return displayMode;
    }

    /**
     * js调用-上报
     */
    public void reportEvent(String params) {
        Logger.debug(TAG, "reportEvent---" + params);
        // The params string must be a JSON object with an "event" key. A missing key or malformed
        // JSON throws JSONException, which is caught and printed, so nothing is reported.
        if (getAdInfo() == null || getAdInfo().getMaterial() == null) {
            return;
        }
        AdMaterial noxAdResource = getAdInfo().getMaterial();
        try {
            JSONObject info = new JSONObject(params);
            String event = info.getString("event");
            // Each known event name sends that event's tracking URL list. Unknown names fall
            // through and report nothing.
            switch (event) {
                case "creativeView":
                    Logger.debug(TAG, "report point:" + noxAdResource.getCreativeViewUrls());
                    ActionLogReporter.getInstance().reportTrackingUrls(noxAdResource.getCreativeViewUrls());
                    break;
                case "start":
                    Logger.debug(TAG, "report point:" + noxAdResource.getStartUrls());
                    ActionLogReporter.getInstance().reportTrackingUrls(noxAdResource.getStartUrls());
                    break;
                case "thirdQuartile":
                    Logger.debug(TAG, "report point:" + noxAdResource.getThirdQuartileUrls());
                    ActionLogReporter.getInstance().reportTrackingUrls(noxAdResource.getThirdQuartileUrls());
                    break;
                case "mute":
                    Logger.debug(TAG, "report point:" + noxAdResource.getMuteUrls());
                    ActionLogReporter.getInstance().reportTrackingUrls(noxAdResource.getMuteUrls());
                    break;
                case "firstQuartile":
                    Logger.debug(TAG, "report point:" + noxAdResource.getFirstQuartileUrls());
                    ActionLogReporter.getInstance().reportTrackingUrls(noxAdResource.getFirstQuartileUrls());
                    break;
                case "midpoint":
                    Logger.debug(TAG, "report point:" + noxAdResource.getMidpointUrls());
                    ActionLogReporter.getInstance().reportTrackingUrls(noxAdResource.getMidpointUrls());
                    break;
                case "unmute":
                    Logger.debug(TAG, "report point:" + noxAdResource.getUnmuteUrls());
                    ActionLogReporter.getInstance().reportTrackingUrls(noxAdResource.getUnmuteUrls());
                    break;
                case "complete":
                    Logger.debug(TAG, "report point:" + noxAdResource.getCompleteUrls());
                    ActionLogReporter.getInstance().reportTrackingUrls(noxAdResource.getCompleteUrls());
                    break;
                case "close":
                    Logger.debug(TAG, "report point:" + noxAdResource.getCloseUrls());
                    ActionLogReporter.getInstance().reportTrackingUrls(noxAdResource.getCloseUrls());
                    break;
                case "skip":
                    Logger.debug(TAG, "report point:" + noxAdResource.getSkipUrls());
                    ActionLogReporter.getInstance().reportTrackingUrls(noxAdResource.getSkipUrls());
                    break;
                case "creativeEndCardView":
                    // The end-card view picks the web or native URL list by displayMode, matching
                    // the image chosen in playVideo.
                    if (getDisplayMode() == 0) {
                        Logger.debug(TAG, "report point:" + noxAdResource.getWebEndCardUrls());
                        ActionLogReporter.getInstance().reportTrackingUrls(noxAdResource.getWebEndCardUrls());
                    } else {
                        Logger.debug(TAG, "report point:" + noxAdResource.getNativeEndCardUrls());
                        ActionLogReporter.getInstance().reportTrackingUrls(noxAdResource.getNativeEndCardUrls());
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void saveFile(String params) {
        Logger.debug(TAG, "saveFile:" + params);
        if (isDownLoadMode) {
            // An empty download directory stops the method before any download starts.
            String downLoadPath = PlacementCache.getInstance().getNullString();
            if (TextUtils.isEmpty(downLoadPath)) {
                return;
            }
            try {
                final JSONObject root = new JSONObject(params);
                // Each key's value becomes its own DownloadTask into the same directory. For
                // example, {"a":"u1","b":"u2"} starts two tasks. The callback only logs the
                // outcome.
                Iterator<String> keys = root.keys();
                while (keys.hasNext()) {
                    final String key = keys.next();
                    DownloadTask task = new DownloadTask(downLoadPath);
                    task.execute(context, root.get(key), new DownloadCallback() {
                        @Override
                        public void onFinish(String s) {
                            try {
                                Logger.debug(TAG, "downloadTask--task:" + root.get(key) + "----finish:" + s);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * True only for ad type 1; adInfo must be set.
     */
    public boolean isVideoType() {
        return adInfo.getAdType() == 1;
    }

    public boolean isPlayResultReceived() {
        return playResultFlag;
    }

    /**
     * WebView.resumeTimers resumes JavaScript timers for every WebView in the process, not only
     * this one.
     */
    public void resumeTimers() {
        if (null != webView) {
            webView.resumeTimers();
        }
    }

    /**
     * Lets the caller clear the received flag without starting a new ad.
     */
    public void resetPlayResult() {
        playResultFlag = false;
    }
}
