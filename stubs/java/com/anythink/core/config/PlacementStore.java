// Stand-in for the TopOn ad SDK's internals (not served by any registry): holds the placement settings the ad server sent.
package com.anythink.core.config;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PlacementStore {
    private static final PlacementStore instance = new PlacementStore();
    private final Map<String, PlacementConfig> configs = new ConcurrentHashMap<>();

    public static PlacementStore getInstance(Context context) {
        return instance;
    }

    public PlacementConfig getPlacementConfig(String placementId) {
        return configs.get(placementId);
    }

    public void putPlacementConfig(String placementId, PlacementConfig config) {
        configs.put(placementId, config);
    }
}
