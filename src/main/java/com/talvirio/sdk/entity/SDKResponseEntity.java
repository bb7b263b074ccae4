/*
 * Gson bean; an absent code reads as 0 and an absent msg as null, so a code of 0 and a missing
 * code look the same.
 */
package com.talvirio.sdk.entity;

/**
 * Plain answer of the ad server to a report: a code and a message.
 */
public class SDKResponseEntity {

    private int code;

    private String msg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
