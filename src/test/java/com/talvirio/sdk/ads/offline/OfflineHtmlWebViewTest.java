/*
 * Tests OfflineHtmlWebView's impression and click handling with the WebViewClient's callbacks
 * called by hand, since Robolectric loads no page. One finished page counts as a single
 * impression, however often the callback fires. A click leads to the click_url meta tag in the ad
 * HTML, which MockWebServer serves. Online, the click fetches that URL and then starts an activity
 * whose data is the URL. Offline, the network tips appear, and after the network returns,
 * handleResume fetches the landing URL exactly once.
 */
package com.talvirio.sdk.ads.offline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebViewClient;

import com.talvirio.sdk.R;
import com.talvirio.sdk.ads.web.AdWebListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineHtmlWebViewTest {

    @Test
    public void loadedPageIsOneImpressionAndAnOnlineClickOpensItsClickUrl() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("<html>landing</html>"));
        String land = server.url("/land").toString();
        // The anchor's href differs from the meta click_url, and the server request shows that the
        // click follows the meta URL.
        String html = "<html><head><meta name=\"click_url\" content=\"" + land + "\"></head>"
                + "<body><a href=\"https://ads.test/land\">go</a></body></html>";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The view is built for placement "pid1" with the ad HTML, a null argument and true, and
        // the listener reports with that placement id.
        OfflineHtmlWebView webView = new OfflineHtmlWebView(activity, "pid1", html, null, true);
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
        webView.loadAdHtml(html);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        client.onPageFinished(webView, "about:blank");
        // Finishing twice still yields one impression, as the expected event list shows.
        client.onPageFinished(webView, "about:blank");
        boolean handled = client.shouldOverrideUrlLoading(webView, "https://ads.test/land");

        // A true return means the view handles the link itself and the WebView does not navigate
        // to it.
        assertTrue(handled);
        assertEquals("[impression, click:pid1]", events.toString());
        // ClickJumper follows the ad's click_url meta tag and opens where it leads
        assertEquals("/land", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        Intent opened = null;
        // The loop polls up to 250 times, 20 ms apart, idling the main looper each time, because
        // the activity starts only after the fetch completes off the test thread.
        for (int i = 0; i < 250 && opened == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            opened = shadowOf(activity.getApplication()).getNextStartedActivity();
            Thread.sleep(20);
        }
        // The started intent's data is the click_url itself, not the anchor's href.
        assertEquals(land, opened.getDataString());
        server.shutdown();
    }

    @Test
    public void aClickWithoutNetworkOpensItsClickUrlOnceWhenTheUserComesBackConnected() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("<html>landing</html>"));
        // A second response is queued, so a duplicate fetch would be served and then caught by the
        // null check below.
        server.enqueue(new MockResponse().setBody("<html>landing</html>"));
        String land = server.url("/land").toString();
        String html = "<html><head><meta name=\"click_url\" content=\"" + land + "\"></head><body>ad</body></html>";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so the connection can be restored after the offline
        // click.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        OfflineHtmlWebView webView = new OfflineHtmlWebView(activity, "pid2", html, null, true);
        webView.loadAdHtml(html);
        // This click happens while there is no active network, so the network tips dialog is shown
        // instead of a fetch.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://ads.test/land");
        // the tips ask to connect; the user goes to the settings and comes back connected
        ShadowDialog.getLatestDialog().findViewById(R.id.network_tips_connect).performClick();
        // Activities started by the connect tap are cleared before the connection comes back.
        shadowOf(activity.getApplication()).clearNextStartedActivities();
        shadowOf(cm).setActiveNetworkInfo(online);
        // Resuming with the same placement id is what sends the pending click.
        webView.handleResume(activity, "pid2");

        assertEquals("/land", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        // No second request arrives within a second, so the pending click is opened only once.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
        server.shutdown();
    }
}
