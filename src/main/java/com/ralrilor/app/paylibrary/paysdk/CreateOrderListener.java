/*
 * Generic callback that reports an order-creation result as an int code plus typed data.
 */
package com.ralrilor.app.paylibrary.paysdk;

public interface CreateOrderListener<T> {
    void createOrderResult(int code, T data);
}
