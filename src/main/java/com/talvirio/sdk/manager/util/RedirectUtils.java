package com.talvirio.sdk.manager.util;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class RedirectUtils  {

    public static String followRedirects(String url, int maxRedirect) throws RedirectException, IOException, ExecutionException, InterruptedException {

        if (url == null || url.equals("")) {
            return url;
        }

        if (url.startsWith("market://")) {
            return url;
        }

        String location = resolveLocation(url);

        int redirectCount = 0;

        Log.d("RedirectUtils","NewUrl=" + location);

        while (true) {

            // The last lookup returned its own input, so that hop had no redirect.
            if (url.equals(location)) {

                return location;
            }

            if (location == null || location.equals("")) {
                return location;
            }

            if (location.startsWith("market://")) {
                return location;
            }

            String oldLocation = location;

            location = resolveLocation(oldLocation);

            Log.d("RedirectUtils","NewUrl=" + location);

            redirectCount++;

            if (maxRedirect > 0) {

                // A hop that returned its own input ended the chain within the limit.
                if (redirectCount >= maxRedirect && !oldLocation.equals(location)) {

                    throw new RedirectException("max redirect times exceed");
                }
            }

            // url takes the location that was just resolved, so the next check compares it with
            // its own lookup result.
            url = oldLocation;
        }
    }

    private static String getLocation(String urlString) throws IOException {

        URL url = new URL(urlString);

        HttpURLConnection conn = (HttpURLConnection)url.openConnection();

        // Redirects are turned off so that this hop's own Location header can be read.
        conn.setInstanceFollowRedirects(false);

        // Only the connect wait is bounded, at one second. getHeaderField is what sends the
        // request.
        conn.setConnectTimeout(1000);

        String location = conn.getHeaderField("Location");

        conn.disconnect();

        // A missing or empty Location returns the request url itself, which ends followRedirects.
        if (location == null || location.equals("")) {
            return urlString;
        }

        if (location.startsWith("market://")) {
            return location;
        }

        // Relative location: prefix it with the scheme, host and non-default port of the request
        if (location.startsWith("/")) {

            url = new URL(urlString);

            String protocol = url.getProtocol();

            int port = url.getPort();

            StringBuilder concatUrlStr = new StringBuilder();

            concatUrlStr.append(protocol);
            concatUrlStr.append("://");
            concatUrlStr.append(url.getHost());

            if (port > 0 && port != 80) {

                concatUrlStr.append(":");
                concatUrlStr.append(port);
            }

            concatUrlStr.append(location);

            location = concatUrlStr.toString();
        }

        return location;
    }

    /**
     * Runs getLocation on a fresh single-use pool and blocks the caller until it returns. An
     * IOException from getLocation comes out wrapped in an ExecutionException.
     */
    private static String resolveLocation(final String urlString) throws ExecutionException, InterruptedException {

        Callable<String> callable = new Callable<String>() {

            @Override
            public String call() throws Exception {

                return getLocation(urlString);
            }
        };

        ExecutorService executorService = Executors.newCachedThreadPool();

        Future<String> future = executorService.submit(callable);

        // The submitted lookup still runs; the pool's thread ends after it.
        executorService.shutdown();

        return future.get();
    }
}
