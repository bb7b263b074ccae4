/*
 * Immutable result carrier: the constructor sets all three fields and only getters follow.
 */
package com.talvirio.sdk.net.response;

/**
 * What HttpClient hands a ResponseCallback. On success errNum is the "code" of the server's JSON
 * answer (0 when it has none) and message its "msg"; data is the answer read into the requested
 * class. On failure errNum is the HTTP status, or -1 for a transport error, and message tells why.
 */
public class HttpResponse<T> {
    private int errNum;
    private String message;
    private T data;

    /**
     * The argument order is errNum, message, data; nothing is checked, so a null message or null
     * data passes straight through.
     */
    public HttpResponse(int errNum, String message, T data) {
        this.errNum = errNum;
        this.message = message;
        this.data = data;
    }

    public int getErrNum() {
        return errNum;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
