package com.talvirio.sdk.agreement.vast;

/**
 * Field names do not match the accessors. getEvent and setEvent use id, getId and setId use
 * retryCount, and getRetryCount uses retryCount2, which starts at 0. payload can be set but has no
 * getter.
 */
public class VastEvent {
    private String id;                  //事件类型
    private String retryCount;          //事件id
    private Long durationMillis;
    private Long offsetMillis;
    private String payload;
    private String url;
    private Integer retryCount2 = 0;    //重试次数(默认0)

    public Integer getRetryCount() {
        return retryCount2;
    }

    public String getEvent() {
        return id;
    }

    public String getId() {
        return retryCount;
    }

    public Long getDurationMillis() {
        return durationMillis;
    }

    public Long getOffsetMillis() {
        return offsetMillis;
    }

    public String getUrl() {
        return url;
    }

    public void setRetryCount(Integer retryCount) {
        this.retryCount2 = retryCount;
    }

    public void setEvent(String event) {
        this.id = event;
    }

    public void setId(String id) {
        this.retryCount = id;
    }

    public void setDurationMillis(Long durationMillis) {
        this.durationMillis = durationMillis;
    }

    public void setOffsetMillis(Long offsetMillis) {
        this.offsetMillis = offsetMillis;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
