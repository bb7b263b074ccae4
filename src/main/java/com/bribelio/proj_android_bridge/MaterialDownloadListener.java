/*
 * Counterpart of OnMaterialDownloadListener for the Unity C# side, with a failure given as a plain
 * code and message instead of an SDKError.
 */
package com.bribelio.proj_android_bridge;

public interface MaterialDownloadListener {
    void onDownloadStart(int totalCount, int totalSize);

    void onProgress(int index, int curTotalComplete, int curTotalSize);

    void onDownloadFailed(int code, String msg);

    void onDownloadSuccess();
}
