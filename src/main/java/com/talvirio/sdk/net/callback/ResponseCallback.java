package com.talvirio.sdk.net.callback;

import com.talvirio.sdk.net.response.HttpResponse;

/**
 * Result of an HttpClient request, delivered on the main thread.
 */
public interface ResponseCallback<T> {
    /** The server answered with HTTP 2xx; errNum carries the code inside its answer. */
    void onSuccess(HttpResponse<T> response);

    /** The request failed: transport error, HTTP error status or an unreadable answer. */
    void onFailure(HttpResponse<T> response);
}
