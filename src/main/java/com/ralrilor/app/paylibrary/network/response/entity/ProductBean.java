/*
 * Keeps the config values and the store values side by side, and nothing here converts one into
 * the other.
 */
package com.ralrilor.app.paylibrary.network.response.entity;

/**
 * A placement's product: the commodity fields come from the pay server config, the product
 * fields from the store's SKU details (ConfigManager.updatePlacementInfo).
 */
public class ProductBean {
    /**
     * The commodity fields have no setters and change only when a new config is parsed.
     */
    private String commodityKey;
    private String commodityName;
    private double commodityPrice;
    private String currencyType;
    /**
     * Compared with GoogleSkuType.SKUTYPE_SUBS to keep subscriptions out of the in-app id list.
     */
    private int commodityType;

    /**
     * The store fields stay null or 0 until updatePlacementInfo sees this product's SKU. A new
     * config brings fresh beans with these fields empty again.
     */
    private long productPriceMicros;
    private String productCurrency;
    /**
     * Text of the micros over one million, made by updatePlacementInfo; for example, 4990000
     * micros stands for 4.99.
     */
    private String productPrice;
    private String productName;
    /**
     * The store's ready-made price text, passed through unchanged.
     */
    private String formattedPrice;

    public String getCommodityKey() {
        return commodityKey;
    }

    public String getCommodityName() {
        return commodityName;
    }

    public double getCommodityPrice() {
        return commodityPrice;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public int getCommodityType() {
        return commodityType;
    }

    public long getProductPriceMicros() {
        return productPriceMicros;
    }

    public void setProductPriceMicros(long productPriceMicros) {
        this.productPriceMicros = productPriceMicros;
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

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public void setFormattedPrice(String formattedPrice) {
        this.formattedPrice = formattedPrice;
    }

    @Override
    public String toString() {
        return "ProductBean{commodityKey='" + commodityKey + "', commodityPrice=" + commodityPrice
                + ", productPrice='" + productPrice + "', productCurrency='" + productCurrency + "'}";
    }
}
