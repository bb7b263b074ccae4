/*
 * Result of SDK initialization: success, or a failure code and message.
 */
package com.ralrilor.app.paylibrary.listener;

public interface OnInitListener {
    void onInitSuccess();

    void onInitFailed(int code, String msg);
}
