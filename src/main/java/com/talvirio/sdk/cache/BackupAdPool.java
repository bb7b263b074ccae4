/*
 * Holds one lazily created, process-wide BackupAdPool; it adds no members, so all pooling
 * behaviour comes from AdPool.
 */
package com.talvirio.sdk.cache;

/**
 * The pool filled by units with cache pool flag 0.
 */
public class BackupAdPool extends AdPool {
    private static BackupAdPool instance;

    public static synchronized BackupAdPool getInstance() {
        if (instance == null) {
            instance = new BackupAdPool();
        }
        return instance;
    }
}
