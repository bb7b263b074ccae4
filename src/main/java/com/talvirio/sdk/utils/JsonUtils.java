/*
 * Serialises any entity to JSON text through one shared, thread-safe Gson instance.
 */
package com.talvirio.sdk.utils;

import com.google.gson.Gson;

/**
 * JSON form of an entity, as the server and the ad web pages read it.
 */
public class JsonUtils {

    private static final Gson GSON = new Gson();

    public static String toJson(Object entity) {
        return GSON.toJson(entity);
    }
}
