/*
 * Gson bean for one placement. It holds the server's per-placement settings (ad type, config
 * version, policy codes, event log switch, waterfall pools) and the bid request and config session
 * ids that are set on it. Equality and hashing rest on placementId alone, so two objects with the
 * same id count as one placement in hash-based collections, whatever their other fields hold.
 */
package com.talvirio.sdk.entity;

/**
 * One placement as the ad server sends it, with the ids of the current bid and config session.
 */
public class PlacementEntity {

    private String bucketIds;

    /**
     * Primitive, so it reads as 0 when the server omits it.
     */
    private int rewardAmount;

    private String placementId;

    /**
     * Boxed, so it stays null when the server omits it rather than reading as 0; state below is
     * boxed the same way.
     */
    private Integer adType;
    private String version;
    private String policyCode;
    private String extraPolicyCode;
    /**
     * Defaults to false when the server omits it, so the switch is off unless sent.
     */
    private boolean eventLogEnable;
    private TelnonoMediationConfig telnonoMediationConfig;

    private String bidRequestId;

    private String configSessionId;

    private Integer state;

    public PlacementEntity() {
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public Integer getAdType() {
        return adType;
    }

    public void setAdType(Integer adType) {
        this.adType = adType;
    }

    public String getBidRequestId() {
        return bidRequestId;
    }

    public void setBidRequestId(String bidRequestId) {
        this.bidRequestId = bidRequestId;
    }

    public String getConfigSessionId() {
        return configSessionId;
    }

    public void setConfigSessionId(String configSessionId) {
        this.configSessionId = configSessionId;
    }

    /**
     * Config version; "2.0.0" is the pooled waterfall config.
     */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPolicyCode() {
        return policyCode;
    }

    public void setPolicyCode(String policyCode) {
        this.policyCode = policyCode;
    }

    public String getExtraPolicyCode() {
        return extraPolicyCode;
    }

    public void setExtraPolicyCode(String extraPolicyCode) {
        this.extraPolicyCode = extraPolicyCode;
    }

    /**
     * Server switch for the SDK's event logs.
     */
    public boolean isEventLogEnable() {
        return eventLogEnable;
    }

    public void setEventLogEnable(boolean eventLogEnable) {
        this.eventLogEnable = eventLogEnable;
    }

    /**
     * The own waterfall of the placement: a primary (high) and a backup (low) request pool.
     */
    public TelnonoMediationConfig getTelnonoMediationConfig() {
        return telnonoMediationConfig;
    }

    public void setTelnonoMediationConfig(TelnonoMediationConfig telnonoMediationConfig) {
        this.telnonoMediationConfig = telnonoMediationConfig;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    /**
     * One placement per id, so the per-type queues hold each placement once.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PlacementEntity)) return false;
        PlacementEntity other = (PlacementEntity) o;
        // A placement with a null id equals only itself, through the identity check above, and
        // never another null-id placement; an object with id "p1" equals any other PlacementEntity
        // with id "p1".
        return placementId != null && placementId.equals(other.placementId);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0; this stays consistent with equals, because unequal objects may
        // share a hash.
        return placementId == null ? 0 : placementId.hashCode();
    }
    public String getBucketIds() {
        return bucketIds;
    }

    public void setBucketIds(String bucketIds) {
        this.bucketIds = bucketIds;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }

    public void setRewardAmount(int rewardAmount) {
        this.rewardAmount = rewardAmount;
    }
}
