/*
 * Posted to the main thread after an OkHttp call fails. It passes the original request and its
 * IOException to the callback's listener when one is set.
 */
package com.talvirio.sdk.manager.http;

import java.io.IOException;

class FailureRunnable implements Runnable {

    final OkHttpCallback callback;
    final IOException exception;

    FailureRunnable(OkHttpCallback callback,IOException exception){
        this.callback = callback;
        this.exception = exception;
    }

    @Override
    public void run() {
        if (callback.listener != null) {
            callback.listener.onFailure(callback.request,exception);
        }
    }
}
