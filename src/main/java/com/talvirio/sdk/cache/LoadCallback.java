/*
 * Result callback for an asynchronous load that delivers either the loaded value or an error code
 * and message.
 */
package com.talvirio.sdk.cache;

public interface LoadCallback<T> {
    void onSuccess(T t);

    void onFailed(int errorCode, String message);
}
