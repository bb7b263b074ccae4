/*
 * Declares no methods, so implementing it adds no obligations.
 */
package com.talvirio.sdk.ads.openads.callback;

public interface BaseAdCallback {
}
