// Stand-in for the TopOn ad SDK's internals (not served by any registry): keeps what ATSDK.init was given.
package com.anythink.core.common.base;

import android.content.Context;

public final class SdkManager {
    private static final SdkManager instance = new SdkManager();
    private Context context;
    private String appId;

    public static SdkManager getInstance() {
        return instance;
    }

    public void init(Context context, String appId) {
        this.context = context.getApplicationContext();
        this.appId = appId;
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }
}
