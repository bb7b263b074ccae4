/*
 * Holds the details of one completed Google Play purchase together with the app's own OrderBean,
 * as a mutable value object in the pay listener package. Callers build it with one of two
 * constructors, which differ only in whether a developer payload is supplied. Any field can be
 * replaced afterwards through its setter. Nothing is validated or copied: every reference is
 * stored and returned as given, so nulls pass straight through and the OrderBean stays shared with
 * whoever passed it in.
 */
package com.ralrilor.app.googlepay.listener;

import com.ralrilor.app.paylibrary.network.response.entity.OrderBean;

public class GooglePayResultInfo {
    private String orderNum;
    private String purchaseData;
    private String originTransactionId;
    private String transactionId;
    private String placementId;
    private String developerPayload;
    private String purchaseToken;
    private int skuType;
    private String signature;
    private OrderBean orderBean;

    /**
     * Leaves developerPayload null, so getDeveloperPayload returns null until setDeveloperPayload
     * is called. Every other field comes from the argument in the matching position.
     */
    public GooglePayResultInfo(String placementId, int skuType, String orderNum, String purchaseData,
                               String originTransactionId, String transactionId, String purchaseToken, String signature, OrderBean orderBean) {
        this.placementId = placementId;
        this.skuType = skuType;
        this.orderNum = orderNum;
        this.purchaseData = purchaseData;
        this.originTransactionId = originTransactionId;
        this.transactionId = transactionId;
        this.purchaseToken = purchaseToken;
        this.signature = signature;
        this.orderBean = orderBean;
    }

    /**
     * Matches the shorter constructor except that developerPayload sits between purchaseToken and
     * signature in the argument list. Both are Strings, so swapped arguments still compile and go
     * into the wrong fields; keep this order when calling.
     */
    public GooglePayResultInfo(String placementId, int skuType, String orderNum, String purchaseData,
                               String originTransactionId, String transactionId, String purchaseToken, String developerPayload, String signature, OrderBean orderBean) {
        this.placementId = placementId;
        this.skuType = skuType;
        this.orderNum = orderNum;
        this.purchaseData = purchaseData;
        this.originTransactionId = originTransactionId;
        this.transactionId = transactionId;
        this.purchaseToken = purchaseToken;
        this.developerPayload = developerPayload;
        this.signature = signature;
        this.orderBean = orderBean;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public OrderBean getOrderBean() {
        return orderBean;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public String getOriginTransactionId() {
        return originTransactionId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSignature() {
        return signature;
    }

    public int getSkuType() {
        return skuType;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public void setOrderBean(OrderBean orderBean) {
        this.orderBean = orderBean;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public void setOriginTransactionId(String originTransactionId) {
        this.originTransactionId = originTransactionId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setPurchaseData(String purchaseData) {
        this.purchaseData = purchaseData;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setSkuType(int skuType) {
        this.skuType = skuType;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public String toString() {
        // Builds a debug string from every field except placementId and orderBean. A null String
        // prints as the text null inside its quotes, for example orderNum='null', because string
        // concatenation turns a null reference into that word.
        return "GooglePayResultInfo{" +
                "orderNum='" + orderNum + '\'' +
                ", purchaseData='" + purchaseData + '\'' +
                ", originTransactionId='" + originTransactionId + '\'' +
                ", transactionId='" + transactionId + '\'' +
                ", purchaseToken='" + purchaseToken + '\'' +
                ", developerPayload='" + developerPayload + '\'' +
                ", skuType=" + skuType +
                ", signature='" + signature + '\'' +
                '}';
    }
}
