/*
 * MaterialManager calls onDownloadStart once and onProgress per material. It then calls
 * onDownloadSuccess after the last material, or onDownloadFailed once, which ends the run.
 */
package com.ralrilor.app.paylibrary.listener;

import com.ralrilor.app.paylibrary.SDKError;

public interface OnMaterialDownloadListener {
    void onDownloadStart(int totalCount, int totalSize);

    void onProgress(int index, int curTotalComplete, int curTotalSize);

    void onDownloadFailed(SDKError sdkError);

    void onDownloadSuccess();
}
