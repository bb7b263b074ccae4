/*
 * Checks that one mediation action logged through the ActionLogManager singleton reaches a local
 * MockWebServer as a POST. The POST must carry the app's credentials and the call's arguments.
 * Setup points the API host at the server and registers an ActionLogContext under the key the
 * manager looks up. It also hands the manager the same root context, so the token and app key set
 * on the entity are the ones the body must contain.
 */
package com.talvirio.sdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvirio.sdk.actionlog.ActionLogContext;
import com.talvirio.sdk.actionlog.ActionLogManager;
import com.talvirio.sdk.context.base.BaseContext;
import com.talvirio.sdk.context.registry.ContextRegistry;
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
public class ActionLogManagerTest {

    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // One canned reply is enough because the test expects exactly one request.
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"msg\":\"ok\"}"));
        server.start();
        // Must follow start(), since url() needs the bound port; every request the SDK builds
        // afterwards goes to this server.
        ApiUrls.setHost(server.url("/").toString());
        Application app = RuntimeEnvironment.getApplication();
        KSAppEntity appEntity = new KSAppEntity();
        appEntity.setToken("token-1");
        appEntity.setAppkey("key-1");
        BaseContext root = new BaseContext(null, app, appEntity);
        ContextRegistry.register("aiad_mediation_action_log_context", new ActionLogContext(root, app));
        ActionLogManager.getInstance().setContext(root);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void mediationRequestLogReachesTheServer() throws Exception {
        // The assertions below rely on this mapping: 3000 becomes the actionType query parameter
        // and 5 the adSource field. inter-1, unit-1, bid-1 and session-1 land in placementId,
        // adUnit, bidRequestId and configSessionId, while app-1 is not checked.
        ActionLogManager.getInstance().logAction(3000, 5, "inter-1", "unit-1", "app-1", "bid-1", "session-1");

        // Waits up to five seconds because the log is sent off the test thread; null here means
        // nothing arrived in time.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("POST", request.getMethod());
        assertEquals("/ssp/ws/sdk/actionlog?actionType=3000", request.getPath());
        JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        assertEquals("token-1", body.get("token").getAsString());
        assertEquals("key-1", body.get("appkey").getAsString());
        assertEquals("inter-1", body.get("placementId").getAsString());
        assertEquals("unit-1", body.get("adUnit").getAsString());
        assertEquals(5, body.get("adSource").getAsInt());
        assertEquals("bid-1", body.get("bidRequestId").getAsString());
        assertEquals("session-1", body.get("configSessionId").getAsString());
    }
}
