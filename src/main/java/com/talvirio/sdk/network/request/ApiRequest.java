/*
 * Pairs a request URL with an integer code and sends the request through RequestExecutor, which
 * parses the reply with a parser the caller supplies.
 */
package com.talvirio.sdk.network.request;

import com.talvirio.sdk.entity.KSBaseEntity;
import com.talvirio.sdk.entity.KSResponseEntity;
import com.talvirio.sdk.util.RequestExecutor;

import d.c.d.y.a_2;

public class ApiRequest<V extends KSBaseEntity> {

    private String url;
    private int code;

    public ApiRequest(int code, String url) {
        this.code = code;
        this.url = url;
    }

    /**
     * Any exception thrown during the request is printed and becomes a null result, so callers
     * must check for null.
     */
    public KSResponseEntity<V> execute(a_2<KSResponseEntity<V>> parser) {
        try {
            return RequestExecutor.request(url, parser);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getCode() {
        return this.code;
    }
}
