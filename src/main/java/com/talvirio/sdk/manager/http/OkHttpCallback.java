package com.talvirio.sdk.manager.http;

import g.a0;
import g.c0;
import g.e_2;
import g.f_2;

import java.io.IOException;

/**
 * Hands each network callback to the client's handler, so the listener never runs on the calling
 * thread.
 */
class OkHttpCallback implements f_2{

    final HttpClient httpClient;
    final HttpResponseListener listener;
    final a0 request;


    OkHttpCallback(HttpClient httpClient,HttpResponseListener listener,a0 request){
        this.httpClient = httpClient;
        this.listener = listener;
        this.request = request;
    }


    @Override
    public void onFailure(e_2 call, final IOException e) {

        httpClient.handler.post(new FailureRunnable(this,e));
    }

    @Override
    public void onResponse(e_2 call,final c0 response) throws IOException {

        if(response.x()){
            // The body is read before posting, so the listener receives it already as a String.
            String jsonString = response.a().C();
            httpClient.handler.post(new SuccessRunnable(this,response,jsonString));
        }else{
            // Otherwise the listener gets onFailure with a null exception.
            httpClient.handler.post(new EmptyResponseRunnable(this));
        }

    }

}
