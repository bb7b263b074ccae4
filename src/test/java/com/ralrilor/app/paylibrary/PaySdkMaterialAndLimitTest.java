/*
 * Checks two pay SDK features against PayServerStandIn: material files downloaded during init,
 * with their listener events and on-disk cache, and per-placement countdown limits that run on the
 * Robolectric main-looper clock. setUp clears the SDK's static state and fills a 3000-byte banner.
 * It registers two placements, attaches the banner as material and a 5-second countdown to
 * coins_100 only, and then applies the server settings. Tests call init(), which runs initSdk and
 * then initIAP. A material listener must be added before init to hear the download that init
 * starts.
 */
package com.ralrilor.app.paylibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrilor.app.paylibrary.listener.OnMaterialDownloadListener;
import com.ralrilor.app.paylibrary.listener.OnProductLimitListener;
import com.ralrilor.app.paylibrary.network.response.entity.MaterialBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import payserver.PayServerStandIn;

/** Materials and product time limits. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PaySdkMaterialAndLimitTest {
    private PayServerStandIn server;
    /**
     * The 3000-byte length is what the "start 1 3000" event reports. setUp stores (byte) i at each
     * index, so the pattern wraps every 256 bytes and a byte-for-byte file comparison catches
     * truncation or reordering.
     */
    private final byte[] banner = new byte[3000];

    /** Records time-limit callbacks. */
    static class Limit implements OnProductLimitListener {
        /**
         * A copy-on-write list and a volatile field let the test thread read values written by
         * callbacks on any thread.
         */
        final List<Long> timeLeft = new CopyOnWriteArrayList<>();
        volatile SDKError error;

        @Override
        public void onTimeLeft(long left) {
            timeLeft.add(left);
        }

        @Override
        public void onError(SDKError sdkError) {
            error = sdkError;
        }
    }

    @Before
    public void setUp() throws Exception {
        PayTestSupport.resetSdk();
        for (int i = 0; i < banner.length; i++) {
            banner[i] = (byte) i;
        }
        server = new PayServerStandIn()
                .addPlacement("coins_100", 1, "com.example.coins100", "100 Coins", 4.99, "USD")
                .addPlacement("coins_500", 1, "com.example.coins500", "500 Coins", 19.99, "USD")
                .start();
        // Only coins_100 gets a countdown, so coins_500 is the placement that answers
        // NO_TIME_LIMIT.
        server.addMaterial("coins_100", 1, "banner.png", banner).setCountDown("coins_100", 5);
        server.applySettings();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void init() throws Exception {
        PaySdkInitTest.InitResult result = new PaySdkInitTest.InitResult();
        PaySdk.initSdk(RuntimeEnvironment.getApplication(), "client-1", "app-1", result);
        assertTrue(PayTestSupport.await(result.done, 30));
        PaySdk.initIAP(PaySdkInitTest.NO_PAY);
        // Nothing counts this fresh latch down, so the call just runs due main-looper work for
        // about one second without moving the clock. This gives initIAP's callbacks time to run;
        // the false result is ignored.
        PayTestSupport.await(new CountDownLatch(1), 1);
    }

    @Test
    public void materialIsDownloadedAtInitAndThenCached() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        List<String> events = new CopyOnWriteArrayList<>();
        PaySdk.addMaterialDownloadListener(new OnMaterialDownloadListener() {
            @Override
            public void onDownloadStart(int totalCount, int totalSize) {
                events.add("start " + totalCount + " " + totalSize);
            }

            @Override
            public void onProgress(int index, int curTotalComplete, int curTotalSize) {
                events.add("progress " + index + " " + curTotalComplete);
            }

            @Override
            public void onDownloadFailed(SDKError sdkError) {
                events.add("failed");
                done.countDown();
            }

            @Override
            public void onDownloadSuccess() {
                events.add("success");
                done.countDown();
            }
        });
        // Nothing is cached before init.
        assertNull(PaySdk.getCachedMaterial("coins_100", 1));
        init();
        assertTrue(PayTestSupport.await(done, 30));
        // The first event announces one file of 3000 bytes, the banner's length.
        assertEquals("start 1 3000", events.get(0));
        // The second-to-last event is the final progress report, index 0 with 100, which comes
        // just before success.
        assertEquals("progress 0 100", events.get(events.size() - 2));
        assertEquals("success", events.get(events.size() - 1));

        MaterialBean material = PaySdk.getCachedMaterial("coins_100", 1);
        // The cached MaterialBean points at a local file whose bytes must equal the served banner.
        assertArrayEquals(banner, Files.readAllBytes(new File(material.getLocalPath()).toPath()));
        // Lookups use both the placement and the number, so coins_100 with 2 has nothing.
        assertNull(PaySdk.getCachedMaterial("coins_100", 2));
        // The banner was requested once, during init; the second lookup read the cache.
        assertEquals(1, server.received("material/banner.png").size());
    }

    @Test
    public void timeLimitCountsDown() throws Exception {
        Limit early = new Limit();
        PaySdk.monitorProductLimitStatus("coins_100", early);
        // Before init the monitor answers NOT_INIT through onError at once and starts no
        // countdown.
        assertEquals(SDKError.NOT_INIT, early.error);

        init();
        Limit none = new Limit();
        PaySdk.monitorProductLimitStatus("coins_500", none);
        assertEquals(SDKError.NO_TIME_LIMIT, none.error);

        Limit limit = new Limit();
        PaySdk.monitorProductLimitStatus("coins_100", limit);
        // Registering reports the current 5 immediately, before any clock movement.
        assertEquals(Arrays.asList(5L), limit.timeLeft);
        PayTestSupport.advance(Duration.ofSeconds(2));
        // Two seconds of looper time add one tick per second: 4, then 3.
        assertEquals(Arrays.asList(5L, 4L, 3L), limit.timeLeft);
        PaySdk.refreshProductLimitStatus("coins_100");
        // A refresh re-reports the current value, 3, without ticking.
        assertEquals(Arrays.asList(5L, 4L, 3L, 3L), limit.timeLeft);
        PayTestSupport.advance(Duration.ofSeconds(3));
        // Three more seconds give 2, 1 and 0, for seven entries in all.
        assertEquals(Arrays.asList(5L, 4L, 3L, 3L, 2L, 1L, 0L), limit.timeLeft);
        // the limit is over: no more callbacks
        PayTestSupport.advance(Duration.ofSeconds(2));
        assertEquals(7, limit.timeLeft.size());
    }

    @Test
    public void removedListenerHearsNoMore() throws Exception {
        init();
        Limit limit = new Limit();
        PaySdk.monitorProductLimitStatus("coins_100", limit);
        // Removal comes right after the immediate report, so only the initial 5 is ever recorded.
        PaySdk.removeProductLimitStatusListener("coins_100");
        PayTestSupport.advance(Duration.ofSeconds(2));
        assertEquals(1, limit.timeLeft.size());
    }
}
