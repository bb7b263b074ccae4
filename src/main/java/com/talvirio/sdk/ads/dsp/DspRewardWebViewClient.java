/*
 * Shows a reward ad's page in a WebView, serves locally cached copies of its resources in place of
 * network requests, and turns link taps into tracked store or click-URL opens. Each intercepted
 * URL maps to a per-placement cache file named from a hash of the URL plus its extension. That
 * file is served only when its length matches the size recorded for the same key in the key-value
 * store. loadedCount and expectedCount are shared between the interception callbacks and
 * onPageFinished, so the page-finished report can tell whether the expected resources came from
 * the cache. Status steps replace_start, replace_finish and imp are sent on a background executor
 * together with a network probe result.
 */
package com.talvirio.sdk.ads.dsp;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvirio.sdk.ads.web.AdWebListener;
import com.talvirio.sdk.analytics.AnalyticsTracker;
import com.talvirio.sdk.core.ClickJumper;
import com.talvirio.sdk.core.file.FileCacheManager;
import com.talvirio.sdk.core.listener.DeepLinkCallback;
import com.talvirio.sdk.log.SdkLog;
import com.talvirio.sdk.manager.http.HttpClient;
import com.talvirio.sdk.util.AppUtils;
import com.talvirio.sdk.util.HashUtils;
import com.talvirio.sdk.util.NetworkUtils;
import com.talvirio.sdk.util.TaskExecutor;
import com.talvirio.sdk.utils.DeviceUtils;
import com.talvirio.sdk.utils.KeyValueStore;
import com.talvirio.sdk.utils.ResourceLoader;
import com.talvirio.sdk.web.config.ApiUrls;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class DspRewardWebViewClient extends WebViewClient {

    /**
     * Gets onAdError at most once and onAdClick for each handled http or market link; it may be
     * null, and then both calls are skipped.
     */
    private AdWebListener webListener;

    private String placementId;
    private String requestId;
    private String adHtml;

    /**
     * Set by the first onReceivedError, so the listener sees a single error even when several
     * subresources fail.
     */
    private boolean hasError = false;
    /**
     * When true, a tap skips all store and click-URL opening and only notifies the listener.
     */
    private boolean useDirectOpen = false;
    /**
     * Passed unchanged to the downloader, the link openers and every analytics call; no branch in
     * this class reads it.
     */
    private boolean useS2s = false;


    /**
     * Counts only responses actually served from the cache. It is atomic because both interception
     * overloads and onPageFinished touch it from different threads.
     */
    private AtomicInteger loadedCount = new AtomicInteger(0);
    /**
     * -1 means the expected preload count is not known yet. It is filled lazily from
     * ClickJumper.countPreloadUrls(adHtml).
     */
    private AtomicInteger expectedCount = new AtomicInteger(-1);

    /**
     * Lets replace_start be reported once, on the first intercepted request, even if several
     * requests arrive at the same time.
     */
    private AtomicBoolean replaceStarted = new AtomicBoolean(false);

    /**
     * Used for device info, connectivity, the key-value store and link opening. onPageFinished
     * fills the preload count only when this is the reward show activity.
     */
    private Context context;

    /**
     * Keeps the ad markup so that preload counts, the jump type and click URLs can be parsed from
     * it later; nothing is loaded here.
     */
    public DspRewardWebViewClient(Context context, String adHtml, String placementId, String requestId, boolean useDirectOpen, boolean useServerToServer, AdWebListener webCallback) {
        super();
        this.placementId = placementId;
        this.requestId = requestId;
        this.adHtml = adHtml;
        this.useS2s = useServerToServer;
        this.useDirectOpen = useDirectOpen;
        this.webListener = webCallback;
        this.context = context;
    }

    /**
     * Reports a preload step off the calling thread. It first probes the network test URL and logs
     * success only for HTTP 200, so 503 or any other code logs false. Connectivity, device id,
     * step and desc go into the log unchanged.
     */
    private void reportStatus(String step, String desc) {

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                int responseCode = HttpClient.getInstance().getStatusCode(ApiUrls.NETWORK_TEST_URL);
                String deviceInfo = DeviceUtils.getDeviceId(context);
                if (responseCode == 200) {
                    AnalyticsTracker.getInstance().logResourcePreLoad(placementId, requestId, true, NetworkUtils.isNetworkConnected(context), deviceInfo, step, desc);
                } else {
                    AnalyticsTracker.getInstance().logResourcePreLoad(placementId, requestId, false, NetworkUtils.isNetworkConnected(context), deviceInfo, step, desc);
                }
            }
        };
        // The probe and both logging calls run on the shared executor, so WebView callbacks return
        // without waiting on them.
        TaskExecutor.getInstance().execute(runnable);
    }


    /**
     * Opens a store link on a new thread. It starts a download of the URL with empty callbacks,
     * logs a pending status, then opens the URL as a tracked deep link. The callback logs 1 or 0
     * with the elapsed milliseconds.
     */
    public void openStore(final String url) {
        new Thread() {
            @Override
            public void run() {
                SdkLog.logSdk("async open gp start");
                ResourceLoader.download(useS2s, placementId, requestId, url, new ResourceLoader.ResourceCallback() {

                    @Override
                    public void onComplete(String url) {
                    }

                    @Override
                    public void onFailed(String url, int errCode, String errorMsg) {
                    }

                    @Override
                    public void onTimeout(String url) {

                    }

                });
                // -1 marks the attempt as started; the callbacks below log 1 on success or 0 on
                // failure for the same URL.
                AnalyticsTracker.getInstance().logGpOpenStatus(useS2s, placementId, requestId, -1, url, "", "http", "", 0L);
                // Taken just before the open call, so the logged duration runs from the open to
                // whichever callback fires.
                final long startTime = System.currentTimeMillis();

                final String clickUrl = url;
                AppUtils.openDeepLinkTracked(context, useS2s, placementId, requestId, url, new DeepLinkCallback() {

                    @Override
                    public void openFailed(int blockResult, String errorMsg) {
                        AnalyticsTracker.getInstance().logGpOpenStatus(useS2s, placementId, requestId, 0, clickUrl, "", "http", "code:" + blockResult + "  errorMsg:" + errorMsg, System.currentTimeMillis() - startTime);
                        SdkLog.logSdk("google s2s jump false");
                    }

                    @Override
                    public void openSuccess() {
                        AnalyticsTracker.getInstance().logGpOpenStatus(useS2s, placementId, requestId, 1, clickUrl, "", "http", "", System.currentTimeMillis() - startTime);
                        SdkLog.logSdk("google s2s jump success");
                    }

                });
            }
        }.start();

    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        SdkLog.logSdk("[DspRewardWebViewClient]onPageFinished url:" + url);

        // The preload count is filled lazily, and here only when the host is the reward show
        // activity. Otherwise it stays -1 unless an intercepted request already filled it.
        if (expectedCount.get() < 0 && context instanceof DspRewardShowActivity) {
            expectedCount.set(ClickJumper.countPreloadUrls(adHtml));
        }

        // Reports local only if some preloads were expected and at least that many were served.
        // Expected 3 with 4 served gives local; expected 3 with 2 served, or expected 0, gives
        // network.
        reportStatus("imp", expectedCount.get() > 0 && expectedCount.get() <= loadedCount.get() ? "local" : "network");
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        SdkLog.logSdk("[DspRewardWebViewClient]onPageStarted url:" + url);
    }


    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);

        try {
            // Only the first error reaches the listener; later ones are dropped without a report.
            if (!hasError) {
                hasError = true;
                if (webListener != null) {
                    int errorCode = -1;
                    String reason = "webview load error";
                    // Code and description are read from the error object only on API 23 and up;
                    // older devices send -1 and the generic reason.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        errorCode = error.getErrorCode();
                        reason = error.getDescription().toString();
                    }
                    webListener.onAdError(errorCode, reason);
                }
            }
        } catch (Exception e) {
            // Any exception from the error object or the listener is printed and dropped, so the
            // WebView callback never throws.
            e.printStackTrace();
        }
    }

    /**
     * Overload used on API 21 and up. Its super call delegates to the URL-string overload below,
     * whose version check makes it fall straight through, so the cache lookup is not done twice.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (replaceStarted.compareAndSet(false, true)) {
                reportStatus("replace_start", "");
            }
            FileInputStream inputStream = null;
            SdkLog.logSdk("[DspRewardWebViewClient]shouldInterceptRequest new");

            String url = request.getUrl().toString();

            if (!TextUtils.isEmpty(url)) {
                String ext = url.substring(url.lastIndexOf(".") + 1);

                // The cache directory is per placement, so the same URL requested by two
                // placements is looked up in two places.
                String parentPath = "/Telnono/cache/dsp" + "_" + this.placementId;
                // The same key names the cache file and the recorded-size entry in the key-value
                // store.
                final String hashCode = HashUtils.hash(url) + "." + ext;

                // Null means nothing is cached for this URL, and the request goes to the network
                // through super.
                File cachedFile = FileCacheManager.getInstance(view.getContext()).getFile(hashCode, parentPath);
                if (cachedFile != null) {
                    SdkLog.logSdk("[DspRewardWebViewClient]shouldInterceptRequest cached file:" + cachedFile.getAbsolutePath());
                    try {
                        // Only serve the cached file when it was fully downloaded
                        long cacheContentLength = KeyValueStore.getInstance(context).getLong("mmkv_dsp_file_size", hashCode, -1L);
                        if (cacheContentLength != cachedFile.length()) {
                            return super.shouldInterceptRequest(view, request);
                        }
                        // The stream is not closed here because the response hands it to the
                        // WebView to read.
                        inputStream = new FileInputStream(cachedFile);
                        // The MIME type comes from the cached file's extension; an unknown
                        // extension leaves it null.
                        String extension = MimeTypeMap.getFileExtensionFromUrl(cachedFile.getAbsolutePath());
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        // Counted only after the size check passes, so loadedCount holds files
                        // actually served.
                        int count = loadedCount.incrementAndGet();
                        // Filled here as well, because intercepted requests can arrive before
                        // onPageFinished has set the count.
                        if (expectedCount.get() < 0) {
                            expectedCount.set(ClickJumper.countPreloadUrls(adHtml));
                        }
                        // Fires for every served file once the count reaches the expected total.
                        // With 2 expected, the 2nd and 3rd hits both report, and with 0 expected
                        // every hit does.
                        if (count >= expectedCount.get()) {
                            reportStatus("replace_finish", "shiould_num:" + expectedCount + " reality_num:" + count);
                        }
                        return new WebResourceResponse(mimeType, "UTF-8", inputStream);
                    } catch (FileNotFoundException e) {
                        // If the file cannot be opened, control falls through to the default
                        // handling at the end.
                        e.printStackTrace();
                    }
                }
            }
        }

        return super.shouldInterceptRequest(view, request);
    }

    /**
     * Does the same cache replacement for devices below API 21; on newer devices it only delegates
     * to super.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (replaceStarted.compareAndSet(false, true)) {
                reportStatus("replace_start", "");
            }
            FileInputStream inputStream = null;
            SdkLog.logSdk("[DspRewardWebViewClient]shouldInterceptRequest url:" + url);

            // Extension, directory and hash key are built exactly as in the request overload, so
            // both paths find the same files and size records.
            String ext = url.substring(url.lastIndexOf(".") + 1);

            String parentPath = "/Telnono/cache/dsp" + "_" + this.placementId;
            final String hashCode = HashUtils.hash(url) + "." + ext;
            File cachedFile = FileCacheManager.getInstance(view.getContext()).getFile(HashUtils.hash(url) + "." + ext, parentPath);
            if (cachedFile != null) {
                try {

                    long cacheContentLength = KeyValueStore.getInstance(context).getLong("mmkv_dsp_file_size", hashCode, -1L);
                    if (cacheContentLength != cachedFile.length()) {
                        return super.shouldInterceptRequest(view, url);
                    }

                    inputStream = new FileInputStream(cachedFile);
                    String extension = MimeTypeMap.getFileExtensionFromUrl(cachedFile.getAbsolutePath());
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    int count = loadedCount.incrementAndGet();
                    if (expectedCount.get() < 0) {
                        expectedCount.set(ClickJumper.countPreloadUrls(adHtml));
                    }
                    if (count >= expectedCount.get()) {
                        reportStatus("replace_finish", "should_num:" + expectedCount + " reality_num:" + count);
                    }
                    return new WebResourceResponse(mimeType, "UTF-8", inputStream);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        return super.shouldInterceptRequest(view, url);
    }

    /**
     * Takes over any URL that starts with http or market: the ad flow handles the link, the
     * listener is notified, and true stops the WebView from navigating. All other URLs return
     * false and load in the WebView.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        SdkLog.logSdk("[DspRewardWebViewClient]shouldOverrideUrlLoading url:" + url);


        try {
            if (url.startsWith("http") || url.startsWith("https") || url.startsWith("market")) {
                // Direct-open mode skips every open and only reports the click below.
                if (!useDirectOpen) {

                    // The jump type parsed from the ad markup chooses between server-to-server
                    // handling and a tracked open on the device.
                    String openMode = ClickJumper.parseJumpType(adHtml);
                    // In s2s mode the store link and the click URL are handled independently, and
                    // each one is skipped when it is missing from the markup.
                    if (!TextUtils.isEmpty(openMode) && openMode.equals("jump_by_s2s")) {

                        final String gpLink = ClickJumper.parseGooglePlayS2sUrl(adHtml);

                        if (!TextUtils.isEmpty(gpLink)) {
                            openStore(gpLink);
                        }
                        final String clickUrl = ClickJumper.parseS2sUrl(adHtml);
                        if (!TextUtils.isEmpty(clickUrl)) {
                            // Sends the click URL through the loader's tracked redirect following.
                            // Failures and timeouts are logged as status 0 for the click URL;
                            // success logs nothing.
                            ResourceLoader.followRedirectsTracked(clickUrl, requestId, placementId, useS2s, 10,
                                    new ResourceLoader.ResourceCallback() {
                                        @Override
                                        public void onComplete(String url) {

                                        }

                                        @Override
                                        public void onFailed(String url, int errCode, String errorMsg) {
                                            AnalyticsTracker
                                                    .getInstance()
                                                    .logUrlOpenStatus(useS2s, placementId, requestId, 0, clickUrl, "http", errCode + errorMsg);

                                        }

                                        @Override
                                        public void onTimeout(String url) {
                                            AnalyticsTracker
                                                    .getInstance()
                                                    .logUrlOpenStatus(useS2s, placementId, requestId, 0, clickUrl, "http", "timeout");

                                        }
                                    });
                        }
                    } else {

                        // The markup's click URL replaces the tapped one when present, and that
                        // chosen URL is also what the listener receives.
                        String clickUrl = ClickJumper.parseClickUrl(adHtml);
                        url = TextUtils.isEmpty(clickUrl) ? url : clickUrl;

                        // Logs the pending status first, so the later success or failure record
                        // for the same URL can be paired with it.
                        AnalyticsTracker.getInstance().logGpOpenStatus(useS2s, placementId, requestId, -1, url, "", "http", "", 0L);
                        final long startTime = System.currentTimeMillis();

                        final String trackUrl = url;
                        AppUtils.openTrackedLink(view.getContext(), requestId, placementId,
                                useS2s, new DeepLinkCallback() {
                                    @Override
                                    public void openFailed(int blockResult, String errorMsg) {
                                        AnalyticsTracker.getInstance().logGpOpenStatus(useS2s, placementId, requestId, 0, trackUrl, "", "http", "code:" + blockResult + "  errorMsg:" + errorMsg, System.currentTimeMillis() - startTime);
                                        Log.e("adsdk", "open failed code:" + blockResult + ",message:" + errorMsg);
                                    }

                                    @Override
                                    public void openSuccess() {
                                        AnalyticsTracker.getInstance().logGpOpenStatus(useS2s, placementId, requestId, 1, trackUrl, "", "http", "", System.currentTimeMillis() - startTime);
                                        Log.e("adsdk", "open success");
                                    }
                                }, 10, url);
                    }
                }

                // Reached for direct-open and both jump modes; in s2s mode the listener gets the
                // tapped URL unchanged.
                if (this.webListener != null) {
                    this.webListener.onAdClick(url);
                }
                return true;
            }
        } catch (Exception e) {
            // A failure still returns true, so the WebView never loads the link on its own after
            // an error.
            e.printStackTrace();
            return true;
        }

        return false;
    }
}
