/*
 * A plain mutable holder, filled field by field through setters and handed out whole. It has no
 * logic and keeps no reference to the config entity it was built from.
 */
package com.ralrilor.app.paylibrary;

/**
 * A placement and its product as handed to the developer, prices already formatted.
 */
public class PlacementInfo {
    private String placementId;
    private int placementShowType;
    private boolean countDownEnable;
    private String productId;
    private int productType;
    private String originProductName;
    /**
     * Kept as a double, unlike productPrice, which is held as text next to productFormattedPrice.
     */
    private double originProductPrice;
    private String originProductCurrency;
    private String productCurrency;
    private String productPrice;
    private String productName;
    private String productFormattedPrice;

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public int getPlacementShowType() {
        return placementShowType;
    }

    public void setPlacementShowType(int placementShowType) {
        this.placementShowType = placementShowType;
    }

    public boolean isCountDownEnable() {
        return countDownEnable;
    }

    public void setCountDownEnable(boolean countDownEnable) {
        this.countDownEnable = countDownEnable;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getProductType() {
        return productType;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    public String getOriginProductName() {
        return originProductName;
    }

    public void setOriginProductName(String originProductName) {
        this.originProductName = originProductName;
    }

    public double getOriginProductPrice() {
        return originProductPrice;
    }

    public void setOriginProductPrice(double originProductPrice) {
        this.originProductPrice = originProductPrice;
    }

    public String getOriginProductCurrency() {
        return originProductCurrency;
    }

    public void setOriginProductCurrency(String originProductCurrency) {
        this.originProductCurrency = originProductCurrency;
    }

    public String getProductCurrency() {
        return productCurrency;
    }

    public void setProductCurrency(String productCurrency) {
        this.productCurrency = productCurrency;
    }

    public String getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(String productPrice) {
        this.productPrice = productPrice;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductFormattedPrice() {
        return productFormattedPrice;
    }

    public void setProductFormattedPrice(String productFormattedPrice) {
        this.productFormattedPrice = productFormattedPrice;
    }

    @Override
    public String toString() {
        // Prints only the ids, name and the three price fields, and leaves out show type,
        // countdown flag, product type and the origin fields.
        return "PlacementInfo{placementId='" + placementId + "', productId='" + productId
                + "', productName='" + productName + "', productPrice='" + productPrice
                + "', productCurrency='" + productCurrency + "', productFormattedPrice='" + productFormattedPrice + "'}";
    }
}
