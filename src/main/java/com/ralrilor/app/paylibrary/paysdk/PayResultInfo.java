/*
 * Immutable value object for one completed purchase. The five strings are set once in the
 * constructor and only read through getters, so an instance can be passed around freely.
 */
package com.ralrilor.app.paylibrary.paysdk;

/**
 * A successful purchase as handed to the developer.
 */
public class PayResultInfo {
    private final String placementId;
    private final String productId;
    private final String productName;
    private final String orderNum;
    private final String developerExtra;

    /**
     * No argument is checked; any of them may be null, and the matching getter then returns null.
     */
    public PayResultInfo(String placementId, String productId, String productName, String orderNum, String developerExtra) {
        this.placementId = placementId;
        this.productId = productId;
        this.productName = productName;
        this.orderNum = orderNum;
        this.developerExtra = developerExtra;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public String getDeveloperExtra() {
        return developerExtra;
    }

    @Override
    public String toString() {
        // productName is left out of this string; a null field prints as the word null.
        return "PayResultInfo{placementId='" + placementId + "', productId='" + productId + "', orderNum='" + orderNum
                + "', developerExtra='" + developerExtra + "'}";
    }
}
