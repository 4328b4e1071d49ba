package com.evvavo.sdk.android.datasource.dataobjects;

import java.util.Map;

/**
 * One request to an outside ad network: its name and the settings its controller reads (ids of
 * the app, unit or zone).
 */
public class ExternalBannerInfo {
    private final String adType;
    private final String network;
    private final Map<String, Object> networkSettings;

    public ExternalBannerInfo(String adType, String network, Map<String, Object> networkSettings) {
        this.adType = adType;
        this.network = network;
        this.networkSettings = networkSettings;
    }

    public String getAdType() {
        return adType;
    }

    public String getNetwork() {
        return network;
    }

    public Map<String, Object> getNetworkSettings() {
        return networkSettings;
    }
}
