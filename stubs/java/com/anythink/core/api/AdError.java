// Stand-in for the TopOn ad SDK (not served by any registry): why an ad did not load or play.
package com.anythink.core.api;

import com.anythink.core.common.base.SdkManager;

public class AdError {
    private final String desc;

    public AdError(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public String printStackTrace() {
        return "AdError: " + desc;
    }

    /** Why a load of the placement does not fill (there is no ad server here), or null when it fills. */
    public static AdError ofLoad(String placementId) {
        String appId = SdkManager.getInstance().getAppId();
        if (appId == null || appId.isEmpty()) {
            return new AdError("ATSDK.init was not given an app id");
        } else if (placementId == null || placementId.isEmpty()) {
            return new AdError("placement id is empty");
        }
        return null;
    }
}
