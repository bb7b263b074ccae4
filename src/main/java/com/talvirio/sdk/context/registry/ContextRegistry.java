/*
 * Keeps a static, process-wide map from string keys to context objects, so any class can reach the
 * MainContext without holding a reference to it. The ConcurrentHashMap lets registration and
 * lookups run from any thread without extra locking.
 */
package com.talvirio.sdk.context.registry;

import com.talvirio.sdk.base.context.AdBase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide lookup of the SDK's contexts by key ("aiad_main_context", "aiad_bid_context", ...).
 * MainContext registers itself and its sub-contexts; a later register under the same key replaces
 * the entry.
 */
public class ContextRegistry {
    public static final String MAIN_CONTEXT_KEY = "aiad_main_context";

    private static final Map<String, AdBase> contexts = new ConcurrentHashMap<>();

    public static void register(String key, AdBase context) {
        // Null keys and values are dropped silently here, because ConcurrentHashMap would reject
        // them with an exception.
        if (key == null || context == null) {
            return;
        }
        contexts.put(key, context);
    }

    /**
     * Returns the context registered under the key, or null.
     */
    public static AdBase get(String key) {
        return key == null ? null : contexts.get(key);
    }

    /**
     * Returns the MainContext, or null before init.
     */
    public static AdBase getMainContext() {
        return contexts.get(MAIN_CONTEXT_KEY);
    }
}
