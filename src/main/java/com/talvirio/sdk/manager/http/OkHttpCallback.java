/*
 * Bridges an OkHttp call started by HttpClient.get to its HttpResponseListener. On OkHttp's thread
 * it reads a 2xx body into a string and posts a SuccessRunnable, or else posts a FailureRunnable
 * or EmptyResponseRunnable. Every post goes through the HttpClient's main-thread handler, so the
 * listener always runs on the main thread.
 */
package com.talvirio.sdk.manager.http;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

class OkHttpCallback implements Callback{

    final HttpClient httpClient;
    final HttpResponseListener listener;
    final Request request;


    OkHttpCallback(HttpClient httpClient,HttpResponseListener listener,Request request){
        this.httpClient = httpClient;
        this.listener = listener;
        this.request = request;
    }


    @Override
    public void onFailure(Call call, final IOException e) {

        httpClient.handler.post(new FailureRunnable(this,e));
    }

    @Override
    public void onResponse(Call call,final Response response) throws IOException {

        if(response.isSuccessful()){
            // The body is read here, off the main thread. string() consumes and closes it, so the
            // listener must use the passed text rather than the response body.
            String jsonString = response.body().string();
            httpClient.handler.post(new SuccessRunnable(this,response,jsonString));
        }else{
            // Otherwise the listener gets onFailure with a null exception; the unread response is
            // closed so its connection goes back to the pool.
            response.close();
            httpClient.handler.post(new EmptyResponseRunnable(this));
        }

    }

}
