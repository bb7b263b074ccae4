/*
 * Holds SDK-wide ad settings that are gathered in the nested AdConfigBuilder and copied in one
 * step by build(), which hands the whole builder to the private constructor. After that, the
 * getters only read fields. Several getters are pairs over one field: isFlagE with isDebugMode,
 * isFlagD with isTestMode, isFlagF with isMuted, isFlagH with isAutoRefresh, isFlagL with
 * isShowStateEnabled, getTimeoutSeconds with getRefreshInterval, and getPackageNames with
 * getAdInfo. AdConfig has no setters, so a different configuration needs another build() call.
 */
package com.talvirio.sdk.ads.configration;

/**
 * Immutable settings from AdConfigBuilder; only appId, appKey and flags D (test mode), E (debug) and
 * F (muted) can be set, the rest keep the builder's defaults.
 */
public class AdConfig {

    /**
     * The constructor overwrites every one of these initializers with the builder's value, so what
     * a built config holds is decided by the builder's defaults, not the ones written here.
     */
    private boolean mainFlag = true;

    private String configName = null;

    private boolean flagC = false;

    private boolean testMode = false;

    private boolean debugMode = false;

    private boolean muted = false;

    private boolean bannerAutoRefreshSupport = true;

    private boolean autoRefresh = true;

    /**
     * The same seconds value is returned by both getTimeoutSeconds and getRefreshInterval, so
     * changing it affects the timeout and the banner refresh interval together.
     */
    private long timeoutSeconds = 15;

    /**
     * This true never survives construction: the builder's flagJ starts false and the constructor
     * copies it, so a built config holds false.
     */
    private boolean flagJ = true;

    private boolean thirdBannerAutoRefreshSupport = true;

    private boolean showStateEnabled = false;

    private String[] packageNames;

    private String appKey;

    private String appId;

    private boolean flagP = false;

    private String extraConfig;

    /**
     * The builder is not kept after construction, but the packageNames array is assigned by
     * reference, so the config and the builder share that array object.
     */
    private AdConfig(AdConfigBuilder builder) {
        mainFlag = builder.mainFlag;
        configName = builder.configName;
        flagC = builder.flagC;
        testMode = builder.testMode;
        debugMode = builder.debugMode;
        muted = builder.muted;
        bannerAutoRefreshSupport = builder.bannerAutoRefreshSupport;
        autoRefresh = builder.autoRefresh;
        timeoutSeconds = builder.timeoutSeconds;
        flagJ = builder.flagJ;
        thirdBannerAutoRefreshSupport = builder.thirdBannerAutoRefreshSupport;
        showStateEnabled = builder.showStateEnabled;
        packageNames = builder.packageNames;
        appKey = builder.appKey;
        appId = builder.appId;
        flagP = builder.flagP;
        extraConfig = builder.extraConfig;
    }

    /**
     * Reads showStateEnabled, the same field as isShowStateEnabled below.
     */
    public boolean isFlagL() {
        return showStateEnabled;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public long getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public String[] getPackageNames() {
        return packageNames;
    }

    /**
     * Reads autoRefresh, the same field as isAutoRefresh below.
     */
    public boolean isFlagH() {
        return autoRefresh;
    }

    public boolean isFlagD() {
        return testMode;
    }

    public boolean isFlagA() {
        return mainFlag;
    }

    public boolean isFlagF() {
        return muted;
    }

    public boolean isFlagG() {
        return bannerAutoRefreshSupport;
    }

    public boolean isFlagE() {
        return debugMode;
    }

    public boolean isFlagK() {
        return thirdBannerAutoRefreshSupport;
    }

    /**
     * Debug mode is flag E, which AdapterManager also hands to every adapter.
     */
    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * Banner auto refresh (flag H) and its interval in seconds (timeoutSeconds).
     */
    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    public long getRefreshInterval() {
        return timeoutSeconds;
    }

    public boolean getBannerAutoRefreshSupport() {
        return bannerAutoRefreshSupport;
    }

    public boolean getThirdBannerAutoRefreshSupport() {
        return thirdBannerAutoRefreshSupport;
    }

    public boolean isShowStateEnabled() {
        return showStateEnabled;
    }

    /**
     * The Adjust event tokens logged at the revenue thresholds, index by index.
     */
    public String[] getAdInfo() {
        return packageNames;
    }

    /**
     * Mutable collector whose setters each return this so calls can chain, for example new
     * AdConfigBuilder().setAppId(id).setDebug(true).build(). Each build() copies the values
     * current at that moment, so one builder can produce several configs.
     */
    public static class AdConfigBuilder {
        private int version = 0;

        private boolean mainFlag = true;

        private String configName = null;

        private boolean flagC = false;

        private boolean testMode = false;

        private boolean debugMode = false;

        private boolean muted = false;

        private boolean bannerAutoRefreshSupport = true;

        private boolean autoRefresh = true;

        private long timeoutSeconds = 15;

        /**
         * This false is what every built config ends up with, because the constructor copies it
         * over AdConfig's own default of true.
         */
        private boolean flagJ = false;

        private boolean thirdBannerAutoRefreshSupport = true;

        private boolean showStateEnabled = false;

        private String[] packageNames;

        private String appKey;

        private String appId;

        private boolean flagP = false;

        private String extraConfig;

        public AdConfigBuilder() {}

        /**
         * Each call makes a new AdConfig, so changing the builder later does not change configs
         * already built, apart from the shared packageNames array.
         */
        public AdConfig build() {
            return new AdConfig(this);
        }

        public AdConfigBuilder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public AdConfigBuilder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public AdConfigBuilder setFlagD(boolean testMode) {
            this.testMode = testMode;
            return this;
        }

        public AdConfigBuilder setFlagF(boolean muted) {
            this.muted = muted;
            return this;
        }

        public AdConfigBuilder setFlagE(boolean debugMode) {
            this.debugMode = debugMode;
            return this;
        }

        /**
         * An alias for setFlagE. setTestMode and setMuted below likewise forward to setFlagD and
         * setFlagF, so either name writes the same field.
         */
        public AdConfigBuilder setDebug(boolean debug) {
            return setFlagE(debug);
        }

        public AdConfigBuilder setTestMode(boolean testMode) {
            return setFlagD(testMode);
        }

        public AdConfigBuilder setMuted(boolean muted) {
            return setFlagF(muted);
        }
    }
}
