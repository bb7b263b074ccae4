/*
 * Stand-in for Pangle's PAGAppOpenRequest: the load timeout in ms.
 */
package com.bytedance.sdk.openadsdk.api.open;

public class PAGAppOpenRequest {

    private int timeout;

    /**
     * The timeout is kept, but nothing here reads it, so it limits no load as it does in Pangle's
     * SDK.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
