/*
 * A mutable holder built through setters for one verification request. It carries the purchase
 * data and signature, the server order number, the transaction id, the local order and vipType.
 */
package com.ralrilor.app.paylibrary.network.response.entity;

/**
 * What is sent to the pay server to verify one Google purchase.
 */
public class CheckupInfo {
    private String purchaseData;
    private String serviceOrderNum;
    private String transactionId;
    private String signature;
    private OrderBean orderBean;
    private int vipType;

    public CheckupInfo() {
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public void setPurchaseData(String purchaseData) {
        this.purchaseData = purchaseData;
    }

    public String getServiceOrderNum() {
        return serviceOrderNum;
    }

    public void setServiceOrderNum(String serviceOrderNum) {
        this.serviceOrderNum = serviceOrderNum;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public OrderBean getOrderBean() {
        return orderBean;
    }

    public void setOrderBean(OrderBean orderBean) {
        this.orderBean = orderBean;
    }

    public int getVipType() {
        return vipType;
    }

    public void setVipType(int vipType) {
        this.vipType = vipType;
    }

    @Override
    public String toString() {
        // Prints only the order number, transaction id and vipType, so logging this object never
        // writes out purchaseData, signature or the order.
        return "CheckupInfo{serviceOrderNum='" + serviceOrderNum + "', transactionId='" + transactionId
                + "', vipType=" + vipType + "}";
    }
}
