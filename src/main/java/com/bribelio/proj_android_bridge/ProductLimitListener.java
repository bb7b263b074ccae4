/*
 * Counterpart of OnProductLimitListener for C#, with the error arriving as a code and a message.
 */
package com.bribelio.proj_android_bridge;

public interface ProductLimitListener {
    void onTimeLeft(long timeLeft);

    void onError(int code, String msg);
}
