// Stand-in for the TopOn ad SDK's internals (not served by any registry): the SDK's own event log.
package com.anythink.core.common;

import android.content.Context;
import android.util.Log;

import com.anythink.core.common.entity.EventRecord;
import com.anythink.core.config.ServerConfig;

public final class EventTracker {
    private static final EventTracker instance = new EventTracker();

    public static EventTracker getInstance(Context context) {
        return instance;
    }

    public void track(int type, EventRecord record, ServerConfig config) {
        Log.i("EventTracker", "type=" + type + " adType=" + record.adData.getAdType() + " timestamp=" + record.timestamp);
    }
}
