/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, 4.x API): ConsumeParams, the
 * purchase token it applies to.
 */
package com.android.billingclient.api;

public class ConsumeParams {
    private String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * No check that a token was set, unlike the library's build.
         */
        public ConsumeParams build() {
            return params;
        }
    }
}
