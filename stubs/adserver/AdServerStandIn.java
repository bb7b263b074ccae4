// Stand-in for the SDK's ad server (config, placements, DSP bids, the own network's ads, logs,
// trackers and postbacks): a plain local server on 127.0.0.1, built on okhttp3's MockWebServer. It
// answers each request from the data that the example or a test gives it, in the SDK's own
// entities (Gson, with the server's "code" and "msg" beside them), and records every request it got.
package adserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvirio.sdk.entity.SDKConfigResponseEntity;
import com.talvirio.sdk.web.config.ApiUrls;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class AdServerStandIn {

    /** One request as the server got it. */
    public static class Received {
        public final String method;
        public final String path;
        public final String body;

        Received(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (body.isEmpty() ? "" : " " + body);
        }
    }

    private static final Gson GSON = new Gson();
    private static final String ANY = "*";

    private final MockWebServer server = new MockWebServer();
    /** path -> placement id (or ANY) -> entity answered. */
    private final Map<String, Map<String, Object>> answers = new ConcurrentHashMap<>();
    private final List<Received> received = new CopyOnWriteArrayList<>();

    /** The source (network) names the config request answers with. */
    public AdServerStandIn sources(String... names) {
        SDKConfigResponseEntity config = new SDKConfigResponseEntity();
        config.setResponseData(new ArrayList<>(Arrays.asList(names)));
        return answer("/ssp/ws/sdk/config", null, config);
    }

    /**
     * Answers requests to path with the entity; with a placement id only the requests that name
     * that placement, else every request to the path. An entity may be a JSON string.
     */
    public AdServerStandIn answer(String path, String placementId, Object entity) {
        answers.computeIfAbsent(path, p -> new ConcurrentHashMap<>())
                .put(placementId == null ? ANY : placementId, entity);
        return this;
    }

    /** Starts on 127.0.0.1 and points the SDK's server addresses at it. */
    public String start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return respond(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        String host = "http://127.0.0.1:" + server.getPort();
        ApiUrls.setHost(host);
        return host;
    }

    /** A URL on this server, for trackers, postbacks and redirects. */
    public String url(String path) {
        return server.url(path).toString();
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    public List<Received> received() {
        return new ArrayList<>(received);
    }

    /** The requests whose path starts with the prefix. */
    public List<Received> received(String pathPrefix) {
        List<Received> list = new ArrayList<>();
        for (Received r : received) {
            if (r.path.startsWith(pathPrefix)) {
                list.add(r);
            }
        }
        return list;
    }

    private MockResponse respond(RecordedRequest request) {
        String body = request.getBody().readUtf8();
        String path = request.getPath() == null ? "" : request.getPath();
        received.add(new Received(request.getMethod(), path, body));
        String route = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
        Map<String, Object> byPlacement = answers.get(route);
        if (byPlacement == null) {
            // logs, trackers and postbacks: taken and recorded
            return json("{\"code\":0,\"msg\":\"ok\"}");
        }
        Object entity = byPlacement.get(placementOf(body));
        if (entity == null) {
            entity = byPlacement.get(ANY);
        }
        if (entity == null) {
            return json("{\"code\":404,\"msg\":\"no ad\"}");
        }
        JsonElement tree = entity instanceof String ? JsonParser.parseString((String) entity) : GSON.toJsonTree(entity);
        if (tree.isJsonObject()) {
            JsonObject obj = tree.getAsJsonObject();
            if (!obj.has("code")) {
                obj.addProperty("code", 0);
                obj.addProperty("msg", "ok");
            }
        }
        return json(tree.toString());
    }

    private static String placementOf(String body) {
        try {
            JsonElement element = JsonParser.parseString(body);
            if (element.isJsonObject() && element.getAsJsonObject().has("placementId")) {
                return element.getAsJsonObject().get("placementId").getAsString();
            }
        } catch (RuntimeException ignored) {
            // not JSON: no placement named
        }
        return ANY;
    }

    private static MockResponse json(String text) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(text);
    }
}
