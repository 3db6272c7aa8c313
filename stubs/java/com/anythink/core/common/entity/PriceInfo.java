// Stand-in for the TopOn ad SDK's internals (not served by any registry): the price of an ad source.
package com.anythink.core.common.entity;

public class PriceInfo {
    public double price;

    public PriceInfo(double price) {
        this.price = price;
    }

    public void updatePrice(boolean shown, double price) {
        this.price = price;
    }
}
