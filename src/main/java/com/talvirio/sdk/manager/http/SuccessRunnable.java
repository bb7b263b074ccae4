/*
 * Posted to the main thread after a 2xx reply. It gives the listener the response together with
 * its body text, which was already read because the response body is closed by then.
 */
package com.talvirio.sdk.manager.http;

import okhttp3.Response;

class SuccessRunnable implements  Runnable{
    final OkHttpCallback callback;
    final Response response;
    final String body;

    SuccessRunnable(OkHttpCallback callback,Response response,String body){
        this.callback = callback;
        this.response = response;
        this.body = body;
    }

    @Override
    public void run() {
        if (callback.listener != null) {
            callback.listener.onSuccess(response,body);
        }
    }
}
