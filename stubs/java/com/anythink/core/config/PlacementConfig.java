// Stand-in for the TopOn ad SDK's internals (not served by any registry): a placement's settings from the ad server.
package com.anythink.core.config;

import com.anythink.core.common.entity.PriceInfo;

import java.util.List;

public class PlacementConfig {
    private final String thirdPartyConfig;
    private final List<String> bidPriceUnitIds;
    private final List<PlacementUnit> units;

    public PlacementConfig(String thirdPartyConfig, List<String> bidPriceUnitIds, List<PlacementUnit> units) {
        this.thirdPartyConfig = thirdPartyConfig;
        this.bidPriceUnitIds = bidPriceUnitIds;
        this.units = units;
    }

    public String getThirdPartyConfig() {
        return thirdPartyConfig;
    }

    public List<String> getBidPriceUnitIds() {
        return bidPriceUnitIds;
    }

    public List<PlacementUnit> getUnits() {
        return units;
    }

    public static class PlacementUnit {
        public final int unitId;
        public final double ecpm;
        private final PriceInfo priceInfo;

        public PlacementUnit(int unitId, double ecpm, PriceInfo priceInfo) {
            this.unitId = unitId;
            this.ecpm = ecpm;
            this.priceInfo = priceInfo;
        }

        public PriceInfo getPriceInfo() {
            return priceInfo;
        }
    }
}
