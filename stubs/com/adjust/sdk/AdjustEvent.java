/*
 * Stand-in for Adjust's com.adjust.sdk.AdjustEvent: an event token with an optional revenue.
 */
package com.adjust.sdk;

public class AdjustEvent {
    String eventToken;
    Double revenue;
    String currency;

    /**
     * Any token is accepted here, unlike Adjust's AdjustEvent, which checks the token.
     */
    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }
}
