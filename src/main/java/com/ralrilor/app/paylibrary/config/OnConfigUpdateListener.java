/*
 * ConfigManager calls exactly one of these per request, and 1002 marks a config it could not
 * parse.
 */
package com.ralrilor.app.paylibrary.config;

public interface OnConfigUpdateListener {
    void onSuccess();

    void onFailed(int code, String msg);
}
