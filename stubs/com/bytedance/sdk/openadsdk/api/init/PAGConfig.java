/*
 * Stand-in for Pangle's PAGConfig: the app's settings for PAGSdk.init.
 */
package com.bytedance.sdk.openadsdk.api.init;

public class PAGConfig {

    final String appId;

    final boolean debugLog;

    private PAGConfig(Builder builder) {
        this.appId = builder.appId;
        this.debugLog = builder.debugLog;
    }

    public static class Builder {

        private String appId;

        private int appIcon;

        private String packageName;

        private boolean debugLog;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        /**
         * Kept only in the builder; PAGConfig never receives it, and the same holds for
         * setPackageName.
         */
        public Builder appIcon(int appIcon) {
            this.appIcon = appIcon;
            return this;
        }

        public Builder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder debugLog(boolean debugLog) {
            this.debugLog = debugLog;
            return this;
        }

        public PAGConfig build() {
            return new PAGConfig(this);
        }
    }
}
