// Stand-in for the TopOn ad SDK's internals (not served by any registry): the app settings the ad server sends.
package com.anythink.core.config;

import java.util.Map;

public class ServerConfig {
    private final String socketHost;
    private final int socketPort;
    private final int reportType;
    private final String reportParam;
    private final String exceptOfferIds;
    private final Map<String, String> exceptApiMap;

    public ServerConfig(String socketHost, int socketPort, int reportType, String reportParam,
                        String exceptOfferIds, Map<String, String> exceptApiMap) {
        this.socketHost = socketHost;
        this.socketPort = socketPort;
        this.reportType = reportType;
        this.reportParam = reportParam;
        this.exceptOfferIds = exceptOfferIds;
        this.exceptApiMap = exceptApiMap;
    }

    public String getSocketHost() {
        return socketHost;
    }

    public int getSocketPort() {
        return socketPort;
    }

    public int getReportType() {
        return reportType;
    }

    public String getReportParam() {
        return reportParam;
    }

    public String getExceptOfferIds() {
        return exceptOfferIds;
    }

    public Map<String, String> getExceptApiMap() {
        return exceptApiMap;
    }
}
