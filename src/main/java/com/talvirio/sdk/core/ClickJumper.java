/*
 * Reads click settings from meta tags in an HTML string and acts on them; each parse method pulls
 * the content value of one named meta tag through findFirstMatch. openByJumpType reads jump_type,
 * then either opens click_url as a link or, for jump_by_s2s, opens the google_play_s2s URL on a
 * worker thread and loads the click_url_s2s URL. All members are static and no state is shared
 * between calls.
 */
package com.talvirio.sdk.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.talvirio.sdk.ads.offline.OfflineAdSession;
import com.talvirio.sdk.util.AppUtils;
import com.talvirio.sdk.core.listener.DeepLinkCallback;
import com.talvirio.sdk.log.SdkLog;
import com.talvirio.sdk.utils.ResourceLoader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClickJumper {

    public ClickJumper() {

    }

    public static String parseClickUrl(String content) {
        // Lookbehind and lookahead keep only the text between content=" and the next quote, so
        // <meta name="click_url" content="abc"> yields abc; at most one whitespace character is
        // allowed before name= and before content=.
        return findFirstMatch("(?<=meta\\s?name=\\\"click_url\\\"\\s?content=\\\").*?(?=\\\")", content);
    }

    private static String findFirstMatch(String pattern, String content) {
        // The pattern is compiled on every call; the result is the first whole match (group 0), or
        // null when nothing matches.
        Matcher m = Pattern.compile(pattern).matcher(content);
        if (m.find()) {
            return m.group(0);
        }

        return null;
    }

    public static void openDeepLink(Context context, String deeplink) {
        if (TextUtils.isEmpty(deeplink)) {
            return;
        }
        // Both callbacks only log, so the caller learns nothing of the outcome; 5 is passed
        // through to AppUtils.openLink as given.
        AppUtils.openLink(context, new DeepLinkCallback() {
            @Override
            public void openFailed(int error, String message) {
                Log.e("telnono", "open deepLink failed code:" + error + ",message:" + message);
            }

            @Override
            public void openSuccess() {
                Log.e("telnono", "open deepLink success");
            }
        }, 5, deeplink);
    }

    public static void openGooglePlayAsync(final String url, Context context) {
        // Set on the calling thread before the worker starts.
        OfflineAdSession.getInstance().setDismissable(false);
        new Thread() {
            @Override
            public void run() {
                SdkLog.logSdk("async open gp start");
                // The load callbacks are empty, so the load's outcome is not acted on before
                // openFallback runs on this worker thread.
                ResourceLoader.load(url, new ResourceLoader.ResourceCallback() {
                    @Override
                    public void onStart(String html) {

                    }

                    @Override
                    public void onComplete(String html) {

                    }

                    @Override
                    public void onFailed(String html, int error, String message) {

                    }
                });
                AppUtils.openFallback(context, url, new DeepLinkCallback() {
                    @Override
                    public void openFailed(int error, String message) {
                        SdkLog.logSdk("google s2s jump false");
                    }

                    @Override
                    public void openSuccess() {
                        SdkLog.logSdk("google s2s jump success");
                    }
                });
            }

        }.start();
    }

    public static String openByJumpType(Context context, String content) {
        String jumpType = parseJumpType(content);
        boolean openS2s = true;
        // Only the exact value jump_by_s2s selects the server-to-server branch; a missing or other
        // jump_type opens click_url.
        if (!TextUtils.isEmpty(jumpType) && jumpType.equals("jump_by_s2s")) {
            openS2s = false;
        }
        String openUrl = null;
        if (openS2s) {
            String url = parseClickUrl(content);
            if (!TextUtils.isEmpty(url)) {
                AppUtils.openLink(context, new DeepLinkCallback() {
                    @Override
                    public void openFailed(int error, String message) {
                        SdkLog.logSdk("offline url open failed");
                    }

                    @Override
                    public void openSuccess() {
                        SdkLog.logSdk("offline url open success");
                    }
                }, 10, url);
                // Stays null when click_url is absent.
                openUrl = url;
            }
        } else {
            String googlePlayUrl = parseGooglePlayS2sUrl(content);
            if (!TextUtils.isEmpty(googlePlayUrl)) {
                openGooglePlayAsync(googlePlayUrl, context);
                openUrl = googlePlayUrl;
            }
            // Loaded independently of the Google Play URL and never returned, so a page with only
            // click_url_s2s returns null.
            final String s2sUrl = parseS2sUrl(content);
            if (!TextUtils.isEmpty(s2sUrl)) {
                ResourceLoader.load(s2sUrl, 10, new ResourceLoader.ResourceCallback() {
                    @Override
                    public void onStart(String html) {

                    }

                    @Override
                    public void onComplete(String html) {

                    }

                    @Override
                    public void onFailed(String html, int error, String message) {


                    }
                });
            }
        }
        return openUrl;
    }

    public static String parseS2sUrl(String content) {
        return findFirstMatch("(?<=meta\\s?name=\\\"click_url_s2s\\\"\\s?content=\\\").*?(?=\\\")", content);
    }

    public static String parseGooglePlayS2sUrl(String content) {
        return findFirstMatch("(?<=meta\\s?name=\\\"google_play_s2s\\\"\\s?content=\\\").*?(?=\\\")", content);
    }

    public static String parseJumpType(String content) {
        return findFirstMatch("(?<=meta\\s?name=\\\"jump_type\\\"\\s?content=\\\").*?(?=\\\")", content);
    }

    public static int countPreloadUrls(String content) {
        //Strips the enclosing brackets of the preLoad content and counts its comma-separated entries
        try {
            String preload = findFirstMatch("(?<=meta\\s?name=\\\"preLoad\\\"\\s?content=\\\").*?(?=\\\")", content);
            if (preload != null) {
                // Drops the first and last characters, so [a,b,c] becomes a,b,c and counts 3; a
                // value shorter than two characters makes substring throw, which the catch turns
                // into 0.
                preload = preload.substring(1, preload.length() - 1);
                String[] array = preload.split(",");
                return array.length;
            }
        } catch (Exception e) {

        }

        return 0;
    }

}
