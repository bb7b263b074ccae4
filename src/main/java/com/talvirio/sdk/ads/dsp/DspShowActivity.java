/*
 * Builds its views in code: a black RelativeLayout with a full-size WebView and a CloseButton
 * pinned top right. onCreate reads the extras, stops early on empty html, wires the WebView
 * clients and the JS bridge, and loads the html last. Impression fires once, from whichever of the
 * web client or 100% progress comes first. Close can come from the button, back, page script or
 * destruction, and onClose runs at most once across all of them. WebView pause, resume and
 * teardown follow the activity.
 */
package com.talvirio.sdk.ads.dsp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.talvirio.sdk.agreement.vast.ui.CloseButton;
import com.talvirio.sdk.ads.web.AdWebListener;
import com.talvirio.sdk.core.ClickJumper;
import com.talvirio.sdk.log.SdkLog;

/**
 * Full-screen DSP HTML ad started by BiddingManager with the extras is_offline, request_id,
 * ad_html, placementId and ad_deep_link. The markup runs in a WebView driven by
 * DspRewardWebViewClient (preloaded files, click opening); a deep link, when the bid has one, is
 * opened by this screen instead. The page may close the screen through JS "wv".closeActivity().
 * Subclasses relay the events to the listener BiddingManager registered for the placement.
 */
abstract class DspShowActivity extends Activity {

    /**
     * Filled from the starting intent; any of them is null when its extra is absent.
     */
    protected String placementId;
    protected String requestId;
    protected String adHtml;
    protected String deepLink;

    protected WebView webView;
    protected CloseButton closeButton;
    /**
     * Moves JS-bridge calls onto the main thread.
     */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Both the web client and the progress callback report impression; this flag keeps
     * onImpression to one call.
     */
    private boolean impressionSent = false;
    /**
     * Shared by close and onDestroy, so onClose runs once whichever comes first.
     */
    private boolean closeSent = false;

    /** The page is shown: called once, when it has loaded. */
    protected abstract void onImpression();

    protected abstract void onClick();

    protected abstract void onError(int code, String message);

    /** The screen closes: called once. */
    protected abstract void onClose();

    /** Whether the close button and back may close the screen now. */
    protected abstract boolean isCloseable();

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which comes later in this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        placementId = intent.getStringExtra("placementId");
        requestId = intent.getStringExtra("request_id");
        adHtml = intent.getStringExtra("ad_html");
        deepLink = intent.getStringExtra("ad_deep_link");
        SdkLog.logSdk("[DspShowActivity] create pid:" + placementId + ",request:" + requestId);

        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundColor(Color.BLACK);
        webView = new WebView(this);
        root.addView(webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        closeButton = new CloseButton(this);
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeParams.setMargins(20, 20, 20, 20);
        root.addView(closeButton, closeParams);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCloseable()) {
                    close();
                }
            }
        });
        setContentView(root);

        // Null or empty html: subclasses see onError and then onClose, and the WebView is never
        // set up.
        if (TextUtils.isEmpty(adHtml)) {
            onError(-1, "ad data null");
            close();
            // finish does not end onCreate, so this return keeps the load from running.
            return;
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets page media autoplay without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // The page cannot read local files or content providers.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // With a deep link, clicks open it from this screen; the flag is also passed to the web
        // client.
        final boolean directOpen = !TextUtils.isEmpty(deepLink);
        // The jump type is parsed from the markup; only the value jump_by_s2s sets the flag.
        boolean s2s = "jump_by_s2s".equals(ClickJumper.parseJumpType(adHtml));
        webView.setWebViewClient(new DspRewardWebViewClient(this, adHtml, placementId, requestId, directOpen, s2s, new AdWebListener() {
            @Override
            public void onAdImpression() {
                sendImpression();
            }

            @Override
            public void onAdClick(String url) {
                // Opened before the subclass hears onClick.
                if (directOpen) {
                    ClickJumper.openDeepLink(DspShowActivity.this, deepLink);
                }
                // onClick is reported whether or not a deep link was opened.
                onClick();
            }

            @Override
            public void onAdError(int errorCode, String message) {
                onError(errorCode, message);
            }
        }));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Either this or the web client's impression, whichever comes first, triggers
                // onImpression; the later one is dropped.
                if (newProgress == 100) {
                    sendImpression();
                }
            }
        });
        // Exposes this activity's @JavascriptInterface methods to page script as wv; in this class
        // only closeActivity carries the annotation.
        webView.addJavascriptInterface(this, "wv");
        // Loaded last, after both clients and the bridge are in place.
        webView.loadDataWithBaseURL(null, adHtml, "text/html", "utf-8", null);
    }

    private void sendImpression() {
        if (impressionSent) {
            return;
        }
        impressionSent = true;
        onImpression();
    }

    @JavascriptInterface
    public void closeActivity() {
        // Bridge calls arrive off the main thread, so close is posted to it. This path does not
        // check isCloseable.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
    }

    /**
     * Shared exit path: report close once, then finish every time.
     */
    protected void close() {
        if (!closeSent) {
            closeSent = true;
            onClose();
        }
        // Runs even when onClose already ran, such as on a second tap.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed even when not closeable, so it never falls through to the default
        // finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isCloseable()) {
                close();
            }
            return true;
        }
        // Other keys keep their default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            // Forwarded so the WebView pauses together with the screen.
            webView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers destruction that did not pass through close, so the subclass still gets onClose.
        if (!closeSent) {
            closeSent = true;
            onClose();
        }
        if (webView != null) {
            // The view is stopped, destroyed and nulled, so the lifecycle checks that test for
            // null skip it afterwards.
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
    }
}
