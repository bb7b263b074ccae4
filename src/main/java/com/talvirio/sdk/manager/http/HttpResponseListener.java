package com.talvirio.sdk.manager.http;

import g.a0;
import g.c0;

/**
 * HttpClient calls these on the main thread. On failure the request or the exception may be null.
 */
public interface HttpResponseListener {
    void onSuccess(c0 response,String jsonString);
    void onFailure(a0 request, Exception e);
}
