/*
 * Wraps one shared Gson instance that serialises entities and parses them back.
 */
package com.talvirio.sdk.util;

import com.google.gson.Gson;

/**
 * Gson conversions of the SDK's entities: request bodies, and copies made by a JSON round trip.
 */
public class RequestExecutor {

    /**
     * Gson instances are thread-safe, so one static instance serves all callers.
     */
    private static final Gson GSON = new Gson();

    public static String toJson(Object entity) {
        return GSON.toJson(entity);
    }

    /**
     * Null for null or unparsable text.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            // Gson yields null for null text; malformed JSON throws, and the catch prints the
            // trace and returns null.
            return GSON.fromJson(json, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The body a request entity is sent as: its JSON form.
     */
    public static String toRequestString(Object requestEntity) {
        return toJson(requestEntity);
    }
}
