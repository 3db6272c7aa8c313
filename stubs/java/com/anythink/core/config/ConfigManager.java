// Stand-in for the TopOn ad SDK's internals (not served by any registry): holds the app settings the ad server sent.
package com.anythink.core.config;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConfigManager {
    private static final ConfigManager instance = new ConfigManager();
    private final Map<String, ServerConfig> configs = new ConcurrentHashMap<>();

    public static ConfigManager getInstance(Context context) {
        return instance;
    }

    public ServerConfig getServerConfig(String appId) {
        return configs.get(appId);
    }

    public void putServerConfig(String appId, ServerConfig config) {
        configs.put(appId, config);
    }
}
