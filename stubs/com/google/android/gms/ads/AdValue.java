/*
 * Stand-in for Google Mobile Ads' AdValue: the revenue of a paid event. The stand-in never sends
 * paid events, so nothing creates one outside a test.
 */
package com.google.android.gms.ads;

public class AdValue {

    private final long valueMicros;

    private final String currencyCode;

    private final int precisionType;

    public AdValue(int precisionType, String currencyCode, long valueMicros) {
        this.precisionType = precisionType;
        this.currencyCode = currencyCode;
        this.valueMicros = valueMicros;
    }

    public long getValueMicros() {
        return valueMicros;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public int getPrecisionType() {
        return precisionType;
    }
}
