/*
 * Filled only by JSON parsing, since there is no setter, and a reply without status leaves the int
 * at 0.
 */
package com.ralrilor.app.paylibrary.network.response.entity;

/**
 * The pay server's verdict on a Google purchase: status 0 is verified and paid.
 */
public class GoogleCheckUpInfo {
    private int status;

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "GoogleCheckUpInfo{status=" + status + "}";
    }
}
