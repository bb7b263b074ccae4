/*
 * Posted to the main thread after a non-2xx reply. It tells the callback's listener of the failure
 * with a null exception.
 */
package com.talvirio.sdk.manager.http;

class EmptyResponseRunnable implements Runnable{

    final OkHttpCallback callback;
    EmptyResponseRunnable(OkHttpCallback callback){
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback.listener != null) {
            callback.listener.onFailure(callback.request,null);
        }
    }
}
