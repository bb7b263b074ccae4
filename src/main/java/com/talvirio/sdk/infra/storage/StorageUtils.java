/*
 * Removes preference entries the SDK stored, reaching them through the main context's Android
 * Context.
 */
package com.talvirio.sdk.infra.storage;

import com.talvirio.sdk.base.context.AdBase;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.utils.PreferenceUtils;

/**
 * Entries the SDK stores for the app in its preferences, reached through the main context.
 */
public class StorageUtils {

    /**
     * Drops the entry; does nothing before the main context exists.
     */
    public static void remove(String key) {
        AdBase main = ContextRegistry.getMainContext();
        // Both the main context and its Android Context are checked, so a call made before init is
        // ignored instead of throwing.
        if (main == null || main.getContext() == null) {
            return;
        }
        PreferenceUtils.remove(main.getContext(), key);
    }
}
