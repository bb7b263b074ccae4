/*
 * Checks that EventLogReporter posts an AdRecord to the event log endpoint in encrypted form, and
 * sends nothing for a null record. Setup registers an EventLogContext under the reporter's
 * registry key, built on an app entity with a token and app key. The test gives the reporter no
 * context directly, only this registry entry.
 */
package com.talvirio.sdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvirio.sdk.context.base.BaseContext;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.core.bidding.record.AdRecord;
import com.talvirio.sdk.entity.KSAppEntity;
import com.talvirio.sdk.web.config.ApiUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class EventLogContextTest {

    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // A single reply for the single request the first test expects.
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"msg\":\"ok\"}"));
        server.start();
        ApiUrls.setHost(server.url("/").toString());
        Application app = RuntimeEnvironment.getApplication();
        KSAppEntity appEntity = new KSAppEntity();
        appEntity.setToken("token-1");
        appEntity.setAppkey("key-1");
        ContextRegistry.register("aiad_event_log_context", new EventLogContext(new BaseContext(null, app, appEntity), app));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void eventIsPostedEncrypted() throws Exception {
        AdRecord record = new AdRecord();
        record.setPlacementId("inter-1");
        record.setEvent(2);
        record.setRequestId("req-1");

        EventLogReporter.getInstance().reportEvent(record);

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("POST", request.getMethod());
        assertEquals("/ssp/ws/sdk/eventlog", request.getPath());
        // The body must parse as a JSON object holding non-empty sid and text strings.
        JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        // the key travels RSA-encrypted in sid, the event AES-encrypted in text
        assertFalse(body.get("sid").getAsString().isEmpty());
        assertFalse(body.get("text").getAsString().isEmpty());
        // The placement id set on the record must not appear in clear text, so the body is not
        // simply the serialized record.
        assertFalse(body.get("text").getAsString().contains("inter-1"));
    }

    @Test
    public void nullRecordSendsNothing() throws Exception {
        // The 300 ms probe shows only that nothing arrived in that window; takeRequest returns
        // null when it times out.
        EventLogReporter.getInstance().reportEvent(null);

        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
    }
}
