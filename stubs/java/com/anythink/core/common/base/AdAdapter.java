// Stand-in for the TopOn ad SDK's internals (not served by any registry): the adapter of a loaded ad source.
package com.anythink.core.common.base;

import com.anythink.core.config.PlacementConfig;

public class AdAdapter {
    private final PlacementConfig.PlacementUnit unit;

    public AdAdapter(PlacementConfig.PlacementUnit unit) {
        this.unit = unit;
    }

    public PlacementConfig.PlacementUnit getmUnitgroupInfo() {
        return unit;
    }
}
