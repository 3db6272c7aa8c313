// Stand-in for the TopOn ad SDK (not served by any registry): hands the app id to the SDK internals.
package com.anythink.core.api;

import android.content.Context;

import com.anythink.core.common.base.SdkManager;

public class ATSDK {
    public static void init(Context context, String appId, String appKey) {
        SdkManager.getInstance().init(context, appId);
    }
}
