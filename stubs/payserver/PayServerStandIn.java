/*
 * Stand-in for the pay server (not rebuilt): a plain HTTP server on 127.0.0.1 (okhttp3
 * MockWebServer) that answers the pay SDK's own requests from the data the example or a test
 * gives it, and records what it received. It reads the parameters as NetworkBase sends them:
 * every value but requestTime and sign AES-encrypted, sign an HMAC-SHA256 of the plain values in
 * key order; both keys are made per instance and handed to the SDK by applySettings().
 *
 *   POST api/sdk/config              -> the placements and products given with addPlacement etc.
 *   POST api/order/save              -> creates an order and answers its order number
 *   POST api/order/checkUpGoogle     -> status 1 (unpaid) unless markPaid(transactionId) was called
 *                                       (or the code given with failVerify)
 *   POST api/order/list              -> the orders of the uid
 *   GET  material/<name>             -> the bytes given with addMaterial
 */
package payserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class PayServerStandIn {

    /** One request as the stand-in read it. */
    public static class Received {
        public final String path;
        /** decrypted parameters */
        public final Map<String, String> params;
        public final boolean signValid;

        Received(String path, Map<String, String> params, boolean signValid) {
            this.path = path;
            this.params = params;
            this.signValid = signValid;
        }

        @Override
        public String toString() {
            return path + " " + params + (signValid ? "" : " (bad sign)");
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final String aesKey = randomKey(16);
    private final String signKey = randomKey(32);
    private final Map<String, JsonObject> placements = new LinkedHashMap<>();
    private final Set<String> groupMembers = new HashSet<>();
    private final Map<String, byte[]> materials = new HashMap<>();
    private final Set<String> paidTransactions = new HashSet<>();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    private int configFailure;
    private int saveFailure;
    private int verifyFailure;
    private int orderCounter;

    public PayServerStandIn start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return this;
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    /** Points the pay SDK's settings (host, sandbox host, AES and sign keys) at this server. */
    public void applySettings() {
        System.setProperty("paysdk.host", url());
        System.setProperty("paysdk.sandbox.host", url());
        System.setProperty("paysdk.aesKey", aesKey);
        System.setProperty("paysdk.signKey", signKey);
    }

    // ---- data of the example or test

    /**
     * Adds a placement selling one in-app product (commodity) at a configured price.
     */
    public synchronized PayServerStandIn addPlacement(String placementKey, int showType, String productKey,
                                                      String productName, double price, String currency) {
        JsonObject commodity = new JsonObject();
        commodity.addProperty("commodityKey", productKey);
        commodity.addProperty("commodityName", productName);
        commodity.addProperty("commodityPrice", price);
        commodity.addProperty("currencyType", currency);
        commodity.addProperty("commodityType", 2);
        JsonObject placement = new JsonObject();
        placement.addProperty("placementKey", placementKey);
        placement.addProperty("placementShowType", showType);
        placement.addProperty("countDownEnable", false);
        placement.add("commodity", commodity);
        placements.put(placementKey, placement);
        return this;
    }

    /** Adds a group placement holding the named placements. */
    public synchronized PayServerStandIn addGroup(String groupKey, int showType, String... memberKeys) {
        JsonObject group = new JsonObject();
        group.addProperty("placementKey", groupKey);
        group.addProperty("placementShowType", showType);
        JsonArray members = new JsonArray();
        for (String key : memberKeys) {
            members.add(placements.get(key));
            groupMembers.add(key);
        }
        group.add("subPlacements", members);
        placements.put(groupKey, group);
        return this;
    }

    /** Gives a placement's product a time limit of that many seconds. */
    public synchronized PayServerStandIn setCountDown(String placementKey, long seconds) {
        placements.get(placementKey).addProperty("countDownEnable", true);
        placements.get(placementKey).addProperty("countDownTime", seconds);
        return this;
    }

    /** Adds a material to a placement, served at material/<name>. */
    public synchronized PayServerStandIn addMaterial(String placementKey, int materialType, String name, byte[] content) {
        JsonObject placement = placements.get(placementKey);
        if (!placement.has("materials")) {
            placement.add("materials", new JsonArray());
        }
        JsonObject material = new JsonObject();
        material.addProperty("materialType", materialType);
        material.addProperty("url", url() + "material/" + name);
        material.addProperty("size", content.length);
        placement.getAsJsonArray("materials").add(material);
        materials.put(name, content);
        return this;
    }

    /** Answers the config request with this HTTP status (0: answer normally). */
    public synchronized void failConfig(int httpStatus) {
        configFailure = httpStatus;
    }

    /** Answers order creation with this server code (0: create orders). */
    public synchronized void failSave(int code) {
        saveFailure = code;
    }

    /** Answers verification with this server code (0: answer paid or unpaid). */
    public synchronized void failVerify(int code) {
        verifyFailure = code;
    }

    /** Verification of a purchase with this Google order id answers paid. */
    public synchronized void markPaid(String transactionId) {
        paidTransactions.add(transactionId);
    }

    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The received requests to a path, e.g. "api/order/save". */
    public List<Received> received(String path) {
        List<Received> result = new ArrayList<>();
        for (Received r : received()) {
            if (r.path.equals(path)) {
                result.add(r);
            }
        }
        return result;
    }

    // ---- answers

    private synchronized MockResponse answer(RecordedRequest request) {
        String path = request.getPath().substring(1);
        if (path.startsWith("material/")) {
            byte[] content = materials.get(path.substring("material/".length()));
            received.add(new Received(path, Collections.emptyMap(), true));
            return content == null ? new MockResponse().setResponseCode(404)
                    : new MockResponse().setBody(new Buffer().write(content));
        }
        Map<String, String> params;
        boolean signValid;
        try {
            params = readParams(request.getBody().readUtf8());
            signValid = sign(params).equals(params.get("sign"));
        } catch (Exception e) {
            received.add(new Received(path, Collections.emptyMap(), false));
            return json(common(40002, "bad parameters", null));
        }
        received.add(new Received(path, params, signValid));
        if (!signValid) {
            return path.equals("api/sdk/config") ? json(sdkCommon(40001, null)) : json(common(40001, "sign error", null));
        }
        switch (path) {
            case "api/sdk/config":
                if (configFailure != 0) {
                    return new MockResponse().setResponseCode(configFailure);
                }
                JsonObject config = new JsonObject();
                JsonArray list = new JsonArray();
                for (Map.Entry<String, JsonObject> entry : placements.entrySet()) {
                    if (!groupMembers.contains(entry.getKey())) {
                        list.add(entry.getValue());
                    }
                }
                config.add("placements", list);
                return json(sdkCommon(0, config.toString()));
            case "api/order/save":
                if (saveFailure != 0) {
                    return json(common(saveFailure, "order refused", null));
                }
                JsonObject order = new JsonObject();
                order.addProperty("orderNum", "PAY" + System.currentTimeMillis() + "-" + (++orderCounter));
                order.addProperty("uid", params.get("uid"));
                order.addProperty("placementId", params.get("telnonoPlacementId"));
                order.addProperty("productId", params.get("telnonoProductId"));
                order.addProperty("amount", Long.parseLong(params.get("amount")));
                order.addProperty("currencyType", params.get("currencyType"));
                order.addProperty("status", 0);
                orders.put(order.get("orderNum").getAsString(), order);
                JsonObject saved = new JsonObject();
                saved.addProperty("orderNum", order.get("orderNum").getAsString());
                return json(common(0, "", saved));
            case "api/order/checkUpGoogle":
                JsonObject known = orders.get(params.get("orderNum"));
                if (verifyFailure != 0) {
                    return json(common(verifyFailure, "verification refused", null));
                }
                if (known == null) {
                    return json(common(10001, "order not found", null));
                }
                JsonObject verdict = new JsonObject();
                boolean paid = paidTransactions.contains(params.get("transactionId"));
                if (paid) {
                    known.addProperty("status", 1);
                }
                verdict.addProperty("status", paid ? 0 : 1);
                return json(common(0, "", verdict));
            case "api/order/list":
                JsonArray assets = new JsonArray();
                for (JsonObject o : orders.values()) {
                    if (o.get("uid").getAsString().equals(params.get("uid"))) {
                        assets.add(o);
                    }
                }
                JsonObject page = new JsonObject();
                page.addProperty("total", assets.size());
                page.add("list", assets);
                return json(common(0, "", page));
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    private Map<String, String> readParams(String form) throws Exception {
        Map<String, String> params = new TreeMap<>();
        if (form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
            String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!key.equals("requestTime") && !key.equals("sign")) {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey.getBytes(StandardCharsets.UTF_8), "AES"));
                value = new String(cipher.doFinal(Base64.getMimeDecoder().decode(value)), StandardCharsets.UTF_8);
            }
            params.put(key, value);
        }
        return params;
    }

    /** HMAC-SHA256 (hex) of the values, in key order, of every parameter but sign. */
    private String sign(Map<String, String> params) throws Exception {
        StringBuilder joined = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (!entry.getKey().equals("sign")) {
                joined.append(entry.getValue());
            }
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(signKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(joined.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static JsonObject common(int c, String m, JsonElement d) {
        JsonObject body = new JsonObject();
        body.addProperty("c", c);
        body.addProperty("m", m);
        if (d != null) {
            body.add("d", d);
        }
        return body;
    }

    private static JsonObject sdkCommon(int code, String data) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("sid", "");
        if (data != null) {
            body.addProperty("data", data);
        }
        return body;
    }

    private static MockResponse json(JsonObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(new Gson().toJson(body));
    }

    private static String randomKey(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < length; i++) {
            key.append(chars.charAt(random.nextInt(chars.length())));
        }
        return key.toString();
    }
}
