/*
 * The config fields are filled by JSON parsing and have no setters. Only localPath is written, by
 * MaterialManager, when it finds the file on disk or finishes downloading it.
 */
package com.ralrilor.app.paylibrary.network.response.entity;

/**
 * A material (e.g. an image) of a placement: url and type from the config, localPath once
 * downloaded.
 */
public class MaterialBean {
    private int materialType;
    private String url;
    /**
     * Feeds the total announced in onDownloadStart, and it is cast to int there before summing.
     */
    private long size;
    /**
     * Null until MaterialManager has seen the file.
     */
    private String localPath;

    public int getMaterialType() {
        return materialType;
    }

    public String getUrl() {
        return url;
    }

    public long getSize() {
        return size;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    @Override
    public String toString() {
        return "MaterialBean{materialType=" + materialType + ", url='" + url + "', localPath='" + localPath + "'}";
    }
}
