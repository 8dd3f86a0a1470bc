// Stand-in for an Adjust event.
package com.adjust.sdk;

public class AdjustEvent {
    private final String eventToken;
    private String revenue = "";
    private String orderId = "";

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    /**
     * Kept as text, unlike Adjust's separate revenue and currency.
     */
    public void setRevenue(double revenue, String currency) {
        this.revenue = ", " + revenue + " " + currency;
    }

    public void setOrderId(String orderId) {
        this.orderId = ", order " + orderId;
    }

    @Override
    public String toString() {
        return eventToken + revenue + orderId;
    }
}
