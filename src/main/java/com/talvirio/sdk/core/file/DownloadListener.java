/*
 * Failure is signalled by the string "-1", not by a number or null.
 */
package com.talvirio.sdk.core.file;

/**
 * Outcome of a file download: result "-1" means it failed, otherwise path is the saved file.
 */
public interface DownloadListener {
    void onDownloadComplete(String result, String path);
}
