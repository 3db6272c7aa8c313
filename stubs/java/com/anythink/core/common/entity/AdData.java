// Stand-in for the TopOn ad SDK's internals (not served by any registry): an ad as the SDK tracks it.
package com.anythink.core.common.entity;

public class AdData {
    private final String adType;

    public AdData(String adType) {
        this.adType = adType;
    }

    public String getAdType() {
        return adType;
    }
}
