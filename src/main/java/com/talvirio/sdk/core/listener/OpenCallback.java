/*
 * Single callback that receives the store-open result wrapped in ResponseWrapper with a KSAdEntity
 * payload.
 */
package com.talvirio.sdk.core.listener;

import com.talvirio.sdk.entity.KSAdEntity;
import com.talvirio.sdk.network.response.ResponseWrapper;

/**
 * Result of opening the store.
 */
public interface OpenCallback {
    void onResult(ResponseWrapper<KSAdEntity> response);
}
