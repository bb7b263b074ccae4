/*
 * Tests the shared HttpClient singleton. request posts a body object as JSON and parses the reply
 * into an HttpResponse whose errNum is the server's code. A non-2xx status reaches onFailure with
 * the status as errNum, and a "GET:" prefix on the URL sends a GET with no body. downloadFile
 * stores the file in FileCacheManager under the given folder, records its length in KeyValueStore,
 * and reports "1" with the path, or "-1" on failure. Each test queues one response on a fresh
 * server and polls the main looper until a callback arrives.
 */
package com.talvirio.sdk.manager.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvirio.sdk.core.file.DownloadListener;
import com.talvirio.sdk.core.file.FileCacheManager;
import com.talvirio.sdk.entity.SDKConfigResponseEntity;
import com.talvirio.sdk.net.callback.ResponseCallback;
import com.talvirio.sdk.net.response.HttpResponse;
import com.talvirio.sdk.utils.KeyValueStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The transport the config, action-log and event-log requests share (job 9), and the DSP file
 * download whose recorded size tells a reader the file is complete.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private MockWebServer server;

    /**
     * Fields are volatile because callbacks write them while the polling loop reads them; done is
     * true once either is set.
     */
    static class Answer<T> implements ResponseCallback<T> {
        volatile HttpResponse<T> success;
        volatile HttpResponse<T> failure;

        @Override
        public void onSuccess(HttpResponse<T> response) {
            success = response;
        }

        @Override
        public void onFailure(HttpResponse<T> response) {
            failure = response;
        }

        boolean done() {
            return success != null || failure != null;
        }
    }

    /**
     * Its one field is posted as the JSON key token with value t-1, which the first test checks.
     */
    static class Body {
        String token = "t-1";
    }

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Polls done for ten seconds, running the main looper's tasks each pass, then asserts once
     * more so a missing callback fails with a message.
     */
    private static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no callback", done.call());
    }

    @Test
    public void entityIsPostedAsJsonAndAnswerRead() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"msg\":\"ok\",\"responseData\":[\"AdMob\",\"Telnono\"]}"));
        final Answer<SDKConfigResponseEntity> answer = new Answer<>();

        // Arguments are the URL, the body to post, the class to parse the data into, and the
        // callback.
        HttpClient.getInstance().request(server.url("/config").toString(), new Body(), SDKConfigResponseEntity.class, answer);
        await(answer::done);

        // The callback has already arrived, so a one-second wait is enough to fetch the recorded
        // request.
        RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        JsonObject sent = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        assertEquals("t-1", sent.get("token").getAsString());
        assertNotNull(answer.success);
        assertEquals(0, answer.success.getErrNum());
        // The string array in responseData is parsed into the entity's list in order.
        assertEquals(Arrays.asList("AdMob", "Telnono"), answer.success.getData().getResponseData());
    }

    @Test
    public void serverCodeBecomesErrNum() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":5,\"msg\":\"bad token\"}"));
        final Answer<SDKConfigResponseEntity> answer = new Answer<>();

        HttpClient.getInstance().request(server.url("/config").toString(), new Body(), SDKConfigResponseEntity.class, answer);
        await(answer::done);

        // A nonzero server code still arrives through onSuccess; the code 5 and its msg become
        // errNum and the message.
        assertEquals(5, answer.success.getErrNum());
        assertEquals("bad token", answer.success.getMessage());
    }

    @Test
    public void httpErrorIsFailureWithStatus() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(503));
        final Answer<SDKConfigResponseEntity> answer = new Answer<>();

        HttpClient.getInstance().request(server.url("/config").toString(), new Body(), SDKConfigResponseEntity.class, answer);
        await(answer::done);

        assertNull(answer.success);
        // A 503 with no body goes to onFailure, with the HTTP status as errNum.
        assertEquals(503, answer.failure.getErrNum());
    }

    @Test
    public void getPrefixSendsGetWithoutBody() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":0}"));
        final Answer<SDKConfigResponseEntity> answer = new Answer<>();

        // The prefix is written before the full URL, and a null body is accepted for a GET.
        HttpClient.getInstance().request("GET:" + server.url("/track?e=1"), null, SDKConfigResponseEntity.class, answer);
        await(answer::done);

        RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
        assertEquals("GET", request.getMethod());
        // The query string reaches the server as part of the path.
        assertEquals("/track?e=1", request.getPath());
        assertNotNull(answer.success);
    }

    @Test
    public void downloadedFileIsCachedWithItsSize() throws Exception {
        server.enqueue(new MockResponse().setBody("<html>creative</html>"));
        Application app = RuntimeEnvironment.getApplication();
        final String[] result = new String[2];

        // Arguments are the URL, the file name, the folder, a "dsp" tag and the listener. The
        // folder is given without a leading slash, yet the lookup below with one finds the same
        // file.
        HttpClient.getInstance().downloadFile(app, server.url("/c.html").toString(), "c.html", "Telnono/cache/dsp_p1", "dsp",
                new DownloadListener() {
                    @Override
                    public void onDownloadComplete(String r, String path) {
                        result[0] = r;
                        result[1] = path;
                    }
                });
        await(() -> result[0] != null);

        // "1" marks success, and the path reported is the cached file's absolute path.
        assertEquals("1", result[0]);
        File cached = FileCacheManager.getInstance(app).getFile("c.html", "/Telnono/cache/dsp_p1");
        assertNotNull(cached);
        assertEquals(cached.getAbsolutePath(), result[1]);
        // The length is stored under the file name in the mmkv_dsp_file_size group, and the -1
        // default would mean no size was recorded; matching the file's length is what tells a
        // reader the file is complete.
        assertEquals(cached.length(), KeyValueStore.getInstance(app).getLong("mmkv_dsp_file_size", "c.html", -1L));
    }

    @Test
    public void failedDownloadReportsMinusOne() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        Application app = RuntimeEnvironment.getApplication();
        final String[] result = new String[1];

        HttpClient.getInstance().downloadFile(app, server.url("/x.js").toString(), "x.js", "Telnono/cache/dsp_p2", "dsp",
                new DownloadListener() {
                    @Override
                    public void onDownloadComplete(String r, String path) {
                        result[0] = r;
                    }
                });
        await(() -> result[0] != null);

        // A 404 ends the download with "-1"; the path is not checked.
        assertEquals("-1", result[0]);
    }
}
