package com.talvirio.sdk.ads.offline;

import android.app.Activity;
import android.webkit.WebViewClient;

import com.talvirio.sdk.ads.web.AdWebListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineHtmlWebViewTest {

    private static final String HTML = "<html><body><a href=\"https://ads.test/land\">go</a></body></html>";

    @Test
    public void loadedPageIsOneImpressionAndAnOnlineClickIsReported() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OfflineHtmlWebView webView = new OfflineHtmlWebView(activity, "pid1", HTML, null, true);
        final List<String> events = new ArrayList<>();
        webView.setOfflineAdShowListener(new AdWebListener() {
            @Override
            public void onAdImpression() {
                events.add("impression");
            }

            @Override
            public void onAdClick(String placementId) {
                events.add("click:" + placementId);
            }

            @Override
            public void onAdError(int errorCode, String message) {
                events.add("error");
            }
        });
        webView.loadAdHtml(HTML);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        client.onPageFinished(webView, "about:blank");
        client.onPageFinished(webView, "about:blank");
        boolean handled = client.shouldOverrideUrlLoading(webView, "https://ads.test/land");

        assertTrue(handled);
        assertEquals("[impression, click:pid1]", events.toString());
    }
}
