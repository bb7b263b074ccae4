/*
 * Holds a storage key built from the app token and clears the app entry stored under that key.
 */
package com.talvirio.sdk.storage;

import com.talvirio.sdk.base.context.SdkContext;
import com.talvirio.sdk.infra.storage.StorageUtils;

public class ConfigStorage {

    private static volatile ConfigStorage instance;
    private String storageKey;

    /**
     * Only the first call's context is used; later contexts are ignored, so the key stays tied to
     * the first token.
     */
    public static ConfigStorage getInstance(SdkContext sdkContext) {
        if (instance == null) {
            synchronized (ConfigStorage.class) {
                if (instance == null) {
                    instance = new ConfigStorage(sdkContext);
                }
            }
        }

        return instance;
    }

    public ConfigStorage(SdkContext sdkContext) {
        // Token "abc" gives key "config_storage_abc", and clearStorage then removes
        // "config_storage_abc_app".
        this.storageKey = "config_storage_" + sdkContext.getAppInfo().getToken();
    }

    public void clearStorage() {
        StorageUtils.remove(storageKey + "_app");
    }
}
