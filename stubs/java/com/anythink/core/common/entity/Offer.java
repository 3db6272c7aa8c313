// Stand-in for the TopOn ad SDK's internals (not served by any registry): a shown ad with its price.
package com.anythink.core.common.entity;

public class Offer extends AdData {
    private final int offerId;
    private final String placementId;
    private final String currency;
    private final double price;
    private final String orderId;

    public Offer(String adType, int offerId, String placementId, String currency, double price, String orderId) {
        super(adType);
        this.offerId = offerId;
        this.placementId = placementId;
        this.currency = currency;
        this.price = price;
        this.orderId = orderId;
    }

    public int getOfferId() {
        return offerId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getCurrency() {
        return currency;
    }

    public double getPrice() {
        return price;
    }

    public String getOrderId() {
        return orderId;
    }
}
