/*
 * Holds one lazily created, process-wide PrimaryAdPool; it adds no members, so all pooling
 * behaviour comes from AdPool.
 */
package com.talvirio.sdk.cache;

/**
 * The pool filled by units with cache pool flag 1.
 */
public class PrimaryAdPool extends AdPool {
    private static PrimaryAdPool instance;

    public static synchronized PrimaryAdPool getInstance() {
        if (instance == null) {
            instance = new PrimaryAdPool();
        }
        return instance;
    }
}
