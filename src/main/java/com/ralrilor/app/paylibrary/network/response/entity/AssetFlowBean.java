/*
 * A read-only record filled by JSON parsing that ties a server order number to its placement,
 * product, amount and currency. Values absent from the reply stay null or 0.
 */
package com.ralrilor.app.paylibrary.network.response.entity;

/**
 * One purchase record of a user, as listed by the pay server.
 */
public class AssetFlowBean {
    private String orderNum;
    private String productId;
    private String placementId;
    private long amount;
    private String currencyType;
    private int status;

    public String getOrderNum() {
        return orderNum;
    }

    public String getProductId() {
        return productId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public long getAmount() {
        return amount;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public int getStatus() {
        return status;
    }
}
