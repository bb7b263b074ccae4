/*
 * Extends SDKRequestEntity, so initRequestEntity fills the shared fields and the setters here add
 * the bid-specific ones.
 */
package com.talvirio.sdk.entity;

/**
 * Body of a bid request: the common request fields plus the request id, the slot size in dp and
 * whether the ad is asked for offline showing.
 */
public class SDKBidRequestEntity extends SDKRequestEntity {
    private String requestId;
    private int width;
    private int height;
    private boolean offline;

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * Width and height are set together; left unset, both serialize as 0.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }
}
