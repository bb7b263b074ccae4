/*
 * Stand-in for Google Mobile Ads' AdRequest: the request a load is made with.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
