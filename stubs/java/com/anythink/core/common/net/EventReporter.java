// Stand-in for the TopOn ad SDK's internals (not served by any registry): the ad server's HTTP tracking, which only logs what it would post.
package com.anythink.core.common.net;

import android.content.Context;
import android.util.Log;

import com.anythink.core.common.entity.EventRecord;

import java.util.List;

public class EventReporter {
    private final int reportType;
    private final List<EventRecord> records;

    public EventReporter(Context context, int reportType, List<EventRecord> records) {
        this.reportType = reportType;
        this.records = records;
    }

    public void send(int requestCode, Listener listener) {
        for (EventRecord record : records) {
            Log.i("EventReporter", "post reportType=" + reportType + " type=" + record.type
                    + " adType=" + record.adData.getAdType() + " timestamp=" + record.timestamp);
        }
        if (listener != null) {
            listener.onFinish(requestCode);
        }
    }

    public interface Listener {
        void onFinish(int requestCode);
    }
}
