/*
 * Callbacks for HttpClient.get. onSuccess receives the response with its body text. onFailure
 * receives the request and an exception, which is null for a non-2xx reply.
 */
package com.talvirio.sdk.manager.http;

import okhttp3.Request;
import okhttp3.Response;

public interface HttpResponseListener {
    void onSuccess(Response response,String jsonString);
    void onFailure(Request request, Exception e);
}
