// Stand-in for the TopOn ad SDK's internals (not served by any registry): holds the cached bids of each placement's units.
package com.anythink.core.common;

import com.anythink.core.common.entity.BidResult;
import com.anythink.core.config.PlacementConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class OfferManager {
    private static final OfferManager instance = new OfferManager();
    private final Map<String, BidResult> bidResults = new ConcurrentHashMap<>();

    public static OfferManager getInstance() {
        return instance;
    }

    public BidResult getBidResult(String placementId, PlacementConfig.PlacementUnit unit) {
        return bidResults.get(placementId + "_" + unit.unitId);
    }

    public void putBidResult(String placementId, PlacementConfig.PlacementUnit unit, BidResult bidResult) {
        bidResults.put(placementId + "_" + unit.unitId, bidResult);
    }
}
