/*
 * Plain bean with a no-argument constructor and a getter and setter for each field of one revenue
 * record; nothing is validated, so revenue is 0.0 and the strings are null until set.
 */
package com.talvirio.sdk.entity;

/**
 * Revenue of one ad as a network reports it.
 */
public class AdRevenueEntity {

    private String placementId;

    /**
     * Held as a plain string; nothing here links it to an ad unit.
     */
    private String sourceId;

    /**
     * An amount with no unit of its own; it is read together with the separate currency string.
     */
    private double revenue;

    private String currency;

    private String format;

    /**
     * Free-form string; no set of allowed precision values is enforced here.
     */
    private String precisionType;

    /**
     * network holds the name and networkId the id, both as independent strings.
     */
    private String network;

    private String networkId;

    public AdRevenueEntity() {
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public double getRevenue() {
        return revenue;
    }

    public void setRevenue(double revenue) {
        this.revenue = revenue;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getPrecisionType() {
        return precisionType;
    }

    public void setPrecisionType(String precisionType) {
        this.precisionType = precisionType;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }
}
