/*
 * Built by JSON parsing from the config, with only localDeveloperExtra written locally.
 * ConfigManager flattens groups one level, so the subPlacements of a member are never searched.
 * commodity, subPlacements and materials may each be null, and every caller shown checks for that.
 */
package com.ralrilor.app.paylibrary.network.response.entity;

import java.util.LinkedList;

/**
 * A placement from the pay server config. A group placement lists its placements in
 * subPlacements. countDownTime is the length of a product time limit in seconds.
 */
public class PlacementEntity {
    private String placementKey;
    private int placementShowType;
    private boolean countDownEnable;
    private long countDownTime;
    private ProductBean commodity;
    private LinkedList<PlacementEntity> subPlacements;
    private LinkedList<MaterialBean> materials;
    /**
     * Transient, so Gson neither reads it from the config nor writes it out. It lives only on this
     * object until a new config replaces the entity.
     */
    private transient String localDeveloperExtra;

    public String getPlacementKey() {
        return placementKey;
    }

    public int getPlacementShowType() {
        return placementShowType;
    }

    public boolean isCountDownEnable() {
        return countDownEnable;
    }

    public long getCountDownTime() {
        return countDownTime;
    }

    public ProductBean getCommodity() {
        return commodity;
    }

    public LinkedList<PlacementEntity> getSubPlacements() {
        return subPlacements;
    }

    public LinkedList<MaterialBean> getMaterials() {
        return materials;
    }

    public String getLocalDeveloperExtra() {
        return localDeveloperExtra;
    }

    public void setLocalDeveloperExtra(String localDeveloperExtra) {
        this.localDeveloperExtra = localDeveloperExtra;
    }

    @Override
    public String toString() {
        return "PlacementEntity{placementKey='" + placementKey + "', placementShowType=" + placementShowType
                + ", commodity=" + commodity + "}";
    }
}
