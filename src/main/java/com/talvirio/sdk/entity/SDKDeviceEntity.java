/*
 * Gson bean nested as device in the request and log bodies, filled one field at a time through its
 * setters.
 */
package com.talvirio.sdk.entity;

/**
 * Device description sent with requests and logs (Gson bean): ifa is the advertising id, dpid
 * the Android id, w/h the screen size in pixels.
 */
public class SDKDeviceEntity {
    /**
     * Any string field left unset stays null, and Gson's defaults then leave it out of the JSON.
     */
    private String mac;
    private String ifa;
    private String dpid;
    private String os;
    /**
     * The screen width and height default to 0 when not set and are then sent as 0.
     */
    private int w;
    private int h;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getIfa() {
        return ifa;
    }

    public void setIfa(String ifa) {
        this.ifa = ifa;
    }

    public String getDpid() {
        return dpid;
    }

    public void setDpid(String dpid) {
        this.dpid = dpid;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public int getW() {
        return w;
    }

    public void setW(int w) {
        this.w = w;
    }

    public int getH() {
        return h;
    }

    public void setH(int h) {
        this.h = h;
    }
}
