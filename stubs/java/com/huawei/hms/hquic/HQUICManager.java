// Stand-in for Huawei's HQUIC kit (not served by any registry): there are no Huawei
// services on this machine, so asyncInit always answers onFail.
package com.huawei.hms.hquic;

import android.content.Context;

public class HQUICManager {
    public static void asyncInit(Context context, HQUICInitCallback callback) {
        callback.onFail(new Exception("HMS hQuic not available"));
    }

    public interface HQUICInitCallback {
        void onSuccess();

        void onFail(Exception e);
    }
}
