package com.velbeno.kuaishou.addfp.android.identity;

import android.util.Log;

final class ErrorReporter {
    private static final String TAG = "IdentifierService";

    static void report(Throwable t) {
        Log.w(TAG, "identifier read failed", t);
    }
}
