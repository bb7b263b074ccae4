/*
 * DownloadTask posts exactly one onFinish per execute call, and skips it when the callback is
 * null.
 */
package com.talvirio.sdk.core.cache;

/**
 * Outcome of a DownloadTask on the main thread: the file:// URL of the saved file, or null when
 * the download failed.
 */
public interface DownloadCallback {
    void onFinish(String localUrl);
}
