// Stand-in for the TopOn ad SDK's internals (not served by any registry): one tracked ad event.
package com.anythink.core.common.entity;

public class EventRecord {
    public int type;
    public AdData adData;
    public long timestamp;
}
