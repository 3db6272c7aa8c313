// Stand-in for the TopOn ad SDK's internals (not served by any registry): a cached bid of an ad source.
package com.anythink.core.common.entity;

public class BidResult {
    private final AdSource adSource;

    public BidResult(AdSource adSource) {
        this.adSource = adSource;
    }

    public AdSource getAdSource() {
        return adSource;
    }
}
