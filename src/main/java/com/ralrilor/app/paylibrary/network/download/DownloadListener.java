/*
 * Reports progress for one file download. MaterialManager starts the next file from
 * onDownloadSuccess and stops at onDownloadFailed.
 */
package com.ralrilor.app.paylibrary.network.download;

public interface DownloadListener {
    void onDownloadStart();

    /**
     * @param progress whole percent of the file
     */
    void onProgress(int progress);

    void onDownloadSuccess(String path);

    void onDownloadFailed(int code, String msg);
}
