/*
 * Stores one purchase as a mutable bean: the user's id and token, the store purchase data, the
 * transaction id, the server order number, the order data and a status. Equality depends only on
 * the server order number, so two instances with the same serviceOrderNum count as the same order
 * whatever their other fields hold.
 */
package com.ralrilor.app.googlepay.sql.dao;

public class LoseOrder {

    /**
     * Leaves every String null and vipType 0, while orderStatus keeps -1 from its field
     * initializer until setOrderStatus is called.
     */
    public LoseOrder() {

    }

    private String placementId;
    private String userId;
    private String userToken;
    private String purchaseData;
    private int vipType;
    private String transactionId;
    private String serviceOrderNum;
    private String orderData;
    /**
     * The -1 applies only through the no-argument constructor, because the full constructor always
     * overwrites it with its orderStatus argument.
     */
    private int orderStatus = -1;

    public LoseOrder(String placementId, String userId, String userToken, String purchaseData, int vipType, String transactionId, String serviceOrderNum, String orderData, int orderStatus) {
        this.placementId = placementId;
        this.userId = userId;
        this.userToken = userToken;
        this.purchaseData = purchaseData;
        this.vipType = vipType;
        this.transactionId = transactionId;
        this.serviceOrderNum = serviceOrderNum;
        this.orderData = orderData;
        this.orderStatus = orderStatus;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o)
            return true;

        // An instanceof check rejects null and objects of other types, so those calls return false
        // before any field is read.
        if (!(o instanceof LoseOrder)) return false;

        LoseOrder order = (LoseOrder) o;

        // Compares only serviceOrderNum. For example, two orders with serviceOrderNum "A1" but
        // different orderStatus or userId are equal.
        return this.serviceOrderNum.equals(order.serviceOrderNum);
    }

    public String getOrderData() {
        return orderData;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public String getServiceOrderNum() {
        return serviceOrderNum;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserToken() {
        return userToken;
    }

    public int getVipType() {
        return vipType;
    }

    public void setOrderData(String orderData) {
        this.orderData = orderData;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setPurchaseData(String purchaseData) {
        this.purchaseData = purchaseData;
    }

    public void setServiceOrderNum(String serviceOrderNum) {
        this.serviceOrderNum = serviceOrderNum;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public void setVipType(int vipType) {
        this.vipType = vipType;
    }

    @Override
    public String toString() {
        // Lists all nine fields, including userToken and purchaseData, with Strings quoted and the
        // two ints printed bare.
        return "LoseOrder{" +
                "placementId='" + placementId + '\'' +
                ", userId='" + userId + '\'' +
                ", userToken='" + userToken + '\'' +
                ", purchaseData='" + purchaseData + '\'' +
                ", vipType=" + vipType +
                ", transactionId='" + transactionId + '\'' +
                ", serviceOrderNum='" + serviceOrderNum + '\'' +
                ", orderData='" + orderData + '\'' +
                ", orderStatus=" + orderStatus +
                '}';
    }
}
