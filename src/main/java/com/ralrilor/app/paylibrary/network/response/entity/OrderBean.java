/*
 * Travels as JSON: toJsonString writes the non-null fields, and parseOrderBean reads the same
 * shape back, so an order survives being stored as text.
 */
package com.ralrilor.app.paylibrary.network.response.entity;

import com.google.gson.Gson;

/**
 * An order: orderNum comes from the pay server, the rest is filled locally.
 */
public class OrderBean {
    /**
     * Has no setter, so it is set only when the order is parsed from the server's JSON, and a
     * locally built order has a null number.
     */
    private String orderNum;
    private String placementId;
    private int placementType;
    private String productId;
    /**
     * Has a setter but no getter, yet it still reaches the JSON because Gson reads fields
     * directly.
     */
    private String productName;
    private double price;
    private String currency;
    private String userId;
    private String developerExtra;
    private String thirdOrderNum;

    public OrderBean() {
    }

    /**
     * @return the order, or null when the text is empty or no order JSON
     */
    public static OrderBean parseOrderBean(String json) {
        try {
            // Uses a new Gson on each call. Parse errors are printed and swallowed, so callers
            // must check for null instead of catching an exception.
            return new Gson().fromJson(json, OrderBean.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }

    public String getOrderNum() {
        return orderNum;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public int getPlacementType() {
        return placementType;
    }

    public void setPlacementType(int placementType) {
        this.placementType = placementType;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDeveloperExtra() {
        return developerExtra;
    }

    public void setDeveloperExtra(String developerExtra) {
        this.developerExtra = developerExtra;
    }

    public String getThirdOrderNum() {
        return thirdOrderNum;
    }

    public void setThirdOrderNum(String thirdOrderNum) {
        this.thirdOrderNum = thirdOrderNum;
    }

    @Override
    public String toString() {
        // Returns the full JSON, so printing an order also writes out userId and developerExtra.
        return toJsonString();
    }
}
