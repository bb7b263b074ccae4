/*
 * Callback for a query result: an int code and untyped data that the receiver must cast.
 */
package com.ralrilor.app.paylibrary.paysdk;

public interface NoxPayBaseCallBack {
    void queryResult(int code, Object data);
}
