/*
 * Listener for two outcomes, onFailed and onLoaded, neither of which carries any details.
 */
package com.talvirio.sdk.cache;

public interface StateListener {
    void onFailed();
    void onLoaded();
}
