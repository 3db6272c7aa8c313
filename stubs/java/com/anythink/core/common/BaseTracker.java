// Stand-in for the TopOn ad SDK's internals (not served by any registry): hands tracked events on to be sent.
package com.anythink.core.common;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public abstract class BaseTracker<T> {
    protected final Context context;

    protected BaseTracker(Context context) {
        this.context = context;
    }

    protected void addEvent(T event) {
        sendEvents(Collections.singletonList(event));
    }

    protected abstract void sendEvents(List<T> events);
}
