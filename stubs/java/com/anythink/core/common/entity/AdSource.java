// Stand-in for the TopOn ad SDK's internals (not served by any registry): a loaded ad source.
package com.anythink.core.common.entity;

import com.anythink.core.common.base.AdAdapter;

public class AdSource {
    private final boolean biddingType;
    private final AdAdapter adapter;

    public AdSource(boolean biddingType, AdAdapter adapter) {
        this.biddingType = biddingType;
        this.adapter = adapter;
    }

    public boolean isBiddingType() {
        return biddingType;
    }

    public AdAdapter getAdapter() {
        return adapter;
    }
}
