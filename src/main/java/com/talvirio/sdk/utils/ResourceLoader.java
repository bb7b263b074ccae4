/*
 * Resolves a link on a background thread and reports the outcome once. Every public entry point
 * goes through start. start hands resolve to a second executor and waits on its future with a time
 * limit. It then maps the result or exception to one of onTimeout, onFailed or onComplete. The
 * optional Tracker hears the same outcome first, with the elapsed time, while isAppLink,
 * isMarketUrl and schemeOf decide where resolve stops without making a request.
 */
package com.talvirio.sdk.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.talvirio.sdk.analytics.AnalyticsTracker;
import com.talvirio.sdk.log.SdkLog;
import com.talvirio.sdk.util.TaskExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Resolves ad click links off the caller's thread: each http(s) hop is requested without
 * following it, and its Location is taken, until an answer is not a redirect or the link leaves
 * the web (store, deep link, intent). Requesting the hops is also how a server-to-server click is
 * fired. Results come to the callback on a worker thread.
 */
public class ResourceLoader {

    /** Error code of an answer with too many redirects. */
    static final int ERROR_TOO_MANY_REDIRECTS = -2;
    /** Error code of a transport failure. */
    static final int ERROR_IO = -1;

    /**
     * The loop in resolve runs hops 0 to 20, so it makes up to 21 requests and follows up to 20
     * redirects; a redirect answer on the 21st request ends in ERROR_TOO_MANY_REDIRECTS.
     */
    static final int MAX_REDIRECTS = 20;
    /**
     * Used twice: as the whole wait for load and download, and in resolve as each connection's
     * connect and read limit (10 * 1000 = 10,000 ms).
     */
    static final int DEFAULT_TIMEOUT_SECONDS = 10;

    /**
     * For each start, onStart comes first and then exactly one of onTimeout, onFailed or
     * onComplete, all on the TaskExecutor thread running that start.
     */
    public interface ResourceCallback {
        /** Resolution of this url begins. */
        default void onStart(String url) {
        }

        /** The link's final address. */
        void onComplete(String url);

        /** errorCode: the HTTP status of an error answer, -1 a transport failure, -2 a redirect loop. */
        void onFailed(String url, int errorCode, String message);

        /** The time given ran out; by default a failure with code -3. */
        default void onTimeout(String url) {
            // -3 has no constant here; it only differs from ERROR_IO and ERROR_TOO_MANY_REDIRECTS.
            onFailed(url, -3, "timeout");
        }
    }

    /**
     * A link that opens outside the web: any scheme other than http and https (market included).
     */
    public static boolean isAppLink(String url) {
        // schemeOf gives null for text with no leading "scheme:", so plain host names and relative
        // paths are not app links.
        String scheme = schemeOf(url);
        // Example: "intent:..." gives "intent" and is true; "HTTPS:..." is lower-cased to "https"
        // and is false.
        return scheme != null && !"http".equals(scheme) && !"https".equals(scheme);
    }

    public static boolean isMarketUrl(String url) {
        // Also covers null, before url.contains could be reached.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // A web address into the store counts too, so resolve stops there instead of requesting
        // the store page.
        return "market".equals(schemeOf(url)) || url.contains("play.google.com/store");
    }

    /**
     * A link to an app (custom scheme, intent:, android-app:), store links not counted.
     */
    public static boolean isDeepLink(String url) {
        return isAppLink(url) && !isMarketUrl(url);
    }

    public static void followRedirects(String url, int timeoutSeconds, ResourceCallback callback) {
        start(url, timeoutSeconds, callback, null);
    }

    /**
     * As followRedirects; the outcome is also logged as a url redirect status (1 resolved, 0
     * failed) with the final address.
     */
    public static void followRedirectsTracked(final String url, final String requestId, final String placementId,
                                              final boolean linkTest, int timeoutSeconds, ResourceCallback callback) {
        start(url, timeoutSeconds, callback, new Tracker() {
            @Override
            public void done(boolean ok, String finalUrl, String error, long costMillis) {
                // url is the original link captured by this method; on failure finalUrl is null
                // and error is non-empty, on success error is "".
                AnalyticsTracker.getInstance().logUrlRedirectStatus(linkTest, placementId, requestId, ok ? 1 : 0, url, finalUrl, "http", error);
            }
        });
    }

    /**
     * Fires a link (a server-to-server click) with the default time of 10 seconds.
     */
    public static void load(String url, ResourceCallback callback) {
        load(url, DEFAULT_TIMEOUT_SECONDS, callback);
    }

    public static void load(String url, int timeoutSeconds, ResourceCallback callback) {
        start(url, timeoutSeconds, callback, null);
    }

    /**
     * Fires a link as load does, logging the outcome with the time it took.
     */
    public static void download(final boolean useS2s, final String placementId, final String requestId, final String url,
                                ResourceCallback callback) {
        start(url, DEFAULT_TIMEOUT_SECONDS, callback, new Tracker() {
            @Override
            public void done(boolean ok, String finalUrl, String error, long costMillis) {
                // costMillis runs from just before the resolution is submitted to the end of the
                // wait, so time spent queued on the executor counts.
                AnalyticsTracker.getInstance().logUrlRedirectRequestStatus(useS2s, placementId, requestId, ok ? 1 : 0, url, finalUrl, "http", error, costMillis);
            }
        });
    }

    /**
     * Called once per start, on the worker thread, before the callback.
     */
    interface Tracker {
        void done(boolean ok, String finalUrl, String error, long costMillis);
    }

    /**
     * Thrown for an HTTP error answer or a redirect loop; code becomes the callback's error code.
     */
    static class LoadException extends IOException {
        /**
         * Either an HTTP status of 400 or more, or ERROR_IO or ERROR_TOO_MANY_REDIRECTS.
         */
        final int code;

        LoadException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static void start(final String url, final int timeoutSeconds, final ResourceCallback callback, final Tracker tracker) {
        // The outer task only waits; the request runs on the background executor so the timeout
        // can end the wait while the request is still blocked.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onStart(url);
                }
                long begin = System.currentTimeMillis();
                Future<String> future = TaskExecutor.getBackgroundExecutor().submit(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return resolve(url);
                    }
                });
                String finalUrl = null;
                int code = 0;
                String error = null;
                boolean timedOut = false;
                try {
                    // A timeout of 0 or less waits for the resolution with no limit.
                    finalUrl = timeoutSeconds > 0 ? future.get(timeoutSeconds, TimeUnit.SECONDS) : future.get();
                } catch (TimeoutException e) {
                    // cancel(true) interrupts the resolving task; anything it returns later is
                    // ignored.
                    future.cancel(true);
                    timedOut = true;
                    error = "timeout";
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    // Any other cause, such as a malformed URL, an unknown host or a URI that
                    // can't be built from a Location, becomes ERROR_IO.
                    code = cause instanceof LoadException ? ((LoadException) cause).code : ERROR_IO;
                    // Falls back to String.valueOf(cause), the exception's class and message, when
                    // there is no LoadException message.
                    error = cause instanceof LoadException && cause.getMessage() != null ? cause.getMessage() : String.valueOf(cause);
                } catch (InterruptedException e) {
                    // An interrupt while waiting is reported as a transport failure.
                    code = ERROR_IO;
                    error = "interrupted";
                }
                SdkLog.logSdk("[ResourceLoader] " + url + " -> " + (error == null ? finalUrl : error));
                if (tracker != null) {
                    // error == null marks success; in that case the tracker gets "" rather than
                    // null as the error.
                    tracker.done(error == null, finalUrl, error == null ? "" : error, System.currentTimeMillis() - begin);
                }
                if (callback == null) {
                    return;
                }
                // A timeout keeps its own path so that onTimeout, not onFailed with a code,
                // decides what it means.
                if (timedOut) {
                    callback.onTimeout(url);
                } else if (error != null) {
                    callback.onFailed(url, code, error);
                } else {
                    callback.onComplete(finalUrl);
                }
            }
        });
    }

    /**
     * Blocking: the address the link finally leads to.
     */
    static String resolve(String url) throws IOException {
        // null and "" both fail here with ERROR_IO and the message "empty url".
        if (TextUtils.isEmpty(url)) {
            throw new LoadException(ERROR_IO, "empty url");
        }
        String current = url.trim();
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            // Checked before every request, the first included, so an app or store link passed in
            // is returned as it is with no network call.
            if (isAppLink(current) || isMarketUrl(current)) {
                return current;
            }
            // A link with no scheme, such as a bare host name, fails here with
            // MalformedURLException and so with ERROR_IO.
            HttpURLConnection conn = (HttpURLConnection) new URL(current).openConnection();
            try {
                // Redirects are taken by hand so that every Location passes the app-link check
                // above; automatic following would not stop at a non-web scheme.
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(DEFAULT_TIMEOUT_SECONDS * 1000);
                conn.setReadTimeout(DEFAULT_TIMEOUT_SECONDS * 1000);
                String userAgent = DeviceUtils.getUserAgent();
                // With no agent from DeviceUtils, the connection keeps its default header.
                if (!TextUtils.isEmpty(userAgent)) {
                    conn.setRequestProperty("User-Agent", userAgent);
                }
                int status = conn.getResponseCode();
                // Any 3xx counts as a redirect; a redirect answer without Location ends the chain
                // at the current address.
                if (status >= 300 && status < 400) {
                    String location = conn.getHeaderField("Location");
                    if (TextUtils.isEmpty(location)) {
                        return current;
                    }
                    // An absolute Location is taken as given; a relative one is resolved against
                    // the current address, e.g. "z" from path "/x/y" gives "/x/z" on the same
                    // host.
                    current = schemeOf(location) != null ? location : URI.create(current).resolve(location).toString();
                    continue;
                }
                // The status becomes the callback's error code, e.g. a 404 answer gives onFailed
                // with 404 and "HTTP 404 " plus the server's reason text.
                if (status >= 400) {
                    throw new LoadException(status, "HTTP " + status + " " + conn.getResponseMessage());
                }
                // Answers below 300 end the chain; the body is read to its end and dropped.
                InputStream in = conn.getInputStream();
                byte[] buf = new byte[4096];
                while (in.read(buf) != -1) {
                    // the page itself is not needed, only its request
                }
                in.close();
                return current;
            } finally {
                // Runs on every way out of the try: return, continue to the next hop, and throw.
                conn.disconnect();
            }
        }
        // Reached only when the 21st request also answered with a redirect.
        throw new LoadException(ERROR_TOO_MANY_REDIRECTS, "too many redirects");
    }

    private static String schemeOf(String url) {
        // The pattern needs a letter, then letters, digits, "+", "." or "-", then ":", so a path
        // starting with "/" gets no scheme.
        if (TextUtils.isEmpty(url) || !url.trim().matches("^[A-Za-z][A-Za-z0-9+.\\-]*:.*")) {
            return null;
        }
        String scheme = Uri.parse(url.trim()).getScheme();
        // Lower-cased so "HTTP" or "Market" compare equal to the lower-case names used above.
        return scheme == null ? null : scheme.toLowerCase();
    }
}
