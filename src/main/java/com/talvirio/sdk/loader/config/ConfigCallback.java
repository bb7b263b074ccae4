/*
 * Two-way result of a placement config request, with no payload either way.
 */
package com.talvirio.sdk.loader.config;

/**
 * Outcome of a placement config request.
 */
public interface ConfigCallback {
    void onSuccess();

    void onFailure();
}
