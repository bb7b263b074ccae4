/*
 * Callback for asynchronous config results, carrying a status code and message.
 */
package com.talvirio.sdk.config;

public interface ResultCallback {
    /**
     * 0: 成功 -1:失败
     */
    void onResult(int success, String msg);
}
