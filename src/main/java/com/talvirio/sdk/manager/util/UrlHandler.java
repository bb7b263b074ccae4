package com.talvirio.sdk.manager.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.talvirio.sdk.agreement.vast.OpenUrlCallback;

public class UrlHandler {

    private static boolean openBrowser(Context context, String url) {

        Intent intent = new Intent("android.intent.action.VIEW");

        Uri uri = Uri.parse(url);

        intent.setData(uri);
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as the application context,
        // start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {

            // startActivity throws when no app handles the uri, and that becomes a false return.
            context.startActivity(intent);

            return true;

        } catch (Exception exception) {

            exception.printStackTrace();
        }

        return false;
    }

    private static void openMarket(Context context, String url, OpenUrlCallback listener) {
        Log.e("[UrlHandler] ", "doOpenMarket");

        try {
            Intent mIntent = new Intent(Intent.ACTION_VIEW);
            mIntent.setPackage("com.android.vending");
            mIntent.setData(Uri.parse(url));
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mIntent);

            if (listener != null) {

                listener.onOpenSuccess();
            }

        } catch (Exception exception) {

            exception.printStackTrace();

            if (listener != null) {

                listener.onOpenFailed(130, "open failed");
            }
        }
    }

    /**
     * Codes sent to listener: 131 for an empty or error-page result, and 130 for every other
     * failure, including going past followRedirectTimes. The market branch reports through
     * openMarket. When the browser fails and listener is null, nothing is reported.
     */
    public static void handleClick(Context context, OpenUrlCallback listener, int followRedirectTimes, String url) {

        boolean success = false;

        try {

            Log.d("[UrlHandler] ", "Start Tracker Link : " + url);

            String nextUrl = RedirectUtils.followRedirects(url, followRedirectTimes);

            Log.d("[UrlHandler] ", "Open Click Url: " + nextUrl);

            //illegal page
            if (isErrorPage(nextUrl)) {

                if (listener != null) {

                    listener.onOpenFailed(131, "illegal click link");
                }

                return;
            }

            //start market
            if (nextUrl.startsWith("market://")) {
                openMarket(context, nextUrl, listener);
                return;
            }

            //open in browser

            success = openBrowser(context, nextUrl);

            if (success) {

                if (listener != null) {

                    listener.onOpenSuccess();
                }

                return;
            }


            if (listener != null) {

                listener.onOpenFailed(130, "open browser failed");

                return;
            }

        }

        catch (RedirectException redirectException) {

            redirectException.printStackTrace();

            if (listener != null) {

                listener.onOpenFailed(130, "over max redirect");
            }
        }

        catch (Exception e) {

            e.printStackTrace();

            if (listener != null) {

                listener.onOpenFailed(130, "exception");
            }
        }
    }

    private static boolean isErrorPage(String url) {

        if (TextUtils.isEmpty(url)) {
            return true;
        }

        int questionPosition = url.indexOf("?");

        if (questionPosition > 0) {
            url = url.substring(0, questionPosition);
        }

        return url.trim().contains("404.html") || url.trim().contains("505.html");
    }
}
