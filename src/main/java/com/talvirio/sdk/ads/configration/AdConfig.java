package com.talvirio.sdk.ads.configration;

/**
 * Immutable settings from AdConfigBuilder; only appId, appKey and flags D (test mode), E (debug) and
 * F (muted) can be set, the rest keep the builder's defaults.
 */
public class AdConfig {

    private boolean mainFlag = true;

    private String configName = null;

    private boolean flagC = false;

    private boolean flagD = false;

    private boolean flagE = false;

    private boolean flagF = false;

    private boolean flagG = true;

    private boolean flagH = true;

    /**
     * In seconds.
     */
    private long timeoutSeconds = 15;

    private boolean flagJ = true;

    private boolean flagK = true;

    private boolean flagL = false;

    private String[] packageNames;

    private String appKey;

    private String appId;

    private boolean flagP = false;

    private String extraConfig;

    /**
     * Every field comes from the builder, so the builder's defaults replace the initial values
     * declared on this class.
     */
    private AdConfig(AdConfigBuilder builder) {
        mainFlag = builder.mainFlag;
        configName = builder.configName;
        flagC = builder.flagC;
        flagD = builder.flagD;
        flagE = builder.flagE;
        flagF = builder.flagF;
        flagG = builder.flagG;
        flagH = builder.flagH;
        timeoutSeconds = builder.timeoutSeconds;
        flagJ = builder.flagJ;
        flagK = builder.flagK;
        flagL = builder.flagL;
        packageNames = builder.packageNames;
        appKey = builder.appKey;
        appId = builder.appId;
        flagP = builder.flagP;
        extraConfig = builder.extraConfig;
    }

    public boolean isFlagL() {
        return flagL;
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

    public boolean isFlagH() {
        return flagH;
    }

    public boolean isFlagD() {
        return flagD;
    }

    /**
     * Returns the mainFlag field.
     */
    public boolean isFlagA() {
        return mainFlag;
    }

    public boolean isFlagF() {
        return flagF;
    }

    public boolean isFlagG() {
        return flagG;
    }

    /**
     * AdapterManager passes this value to each adapter's setDebugMode.
     */
    public boolean isFlagE() {
        return flagE;
    }

    public boolean isFlagK() {
        return flagK;
    }

    /**
     * Debug mode is flag E, which AdapterManager also hands to every adapter.
     */
    public boolean isDebugMode() {
        return flagE;
    }

    public boolean isTestMode() {
        return flagD;
    }

    public boolean isMuted() {
        return flagF;
    }

    /**
     * Banner auto refresh (flag H) and its interval in seconds (timeoutSeconds).
     */
    public boolean isAutoRefresh() {
        return flagH;
    }

    public long getRefreshInterval() {
        return timeoutSeconds;
    }

    public boolean getBannerAutoRefreshSupport() {
        return flagG;
    }

    public boolean getThirdBannerAutoRefreshSupport() {
        return flagK;
    }

    public boolean isShowStateEnabled() {
        return flagL;
    }

    /**
     * The Adjust event tokens logged at the revenue thresholds, index by index.
     */
    public String[] getAdInfo() {
        return packageNames;
    }

    public static class AdConfigBuilder {
        private int version = 0;

        private boolean mainFlag = true;

        private String configName = null;

        private boolean flagC = false;

        private boolean flagD = false;

        private boolean flagE = false;

        private boolean flagF = false;

        private boolean flagG = true;

        private boolean flagH = true;

        private long timeoutSeconds = 15;

        private boolean flagJ = false;

        private boolean flagK = true;

        private boolean flagL = false;

        private String[] packageNames;

        private String appKey;

        private String appId;

        private boolean flagP = false;

        private String extraConfig;

        public AdConfigBuilder() {}

        /**
         * Each call makes a new config, so later builder changes don't alter configs already
         * built.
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

        public AdConfigBuilder setFlagD(boolean flagD) {
            this.flagD = flagD;
            return this;
        }

        public AdConfigBuilder setFlagF(boolean flagF) {
            this.flagF = flagF;
            return this;
        }

        public AdConfigBuilder setFlagE(boolean flagE) {
            this.flagE = flagE;
            return this;
        }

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
