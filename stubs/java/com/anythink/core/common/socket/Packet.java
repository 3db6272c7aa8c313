// Stand-in for the TopOn ad SDK's internals (not served by any registry): one packet for the tracking socket.
package com.anythink.core.common.socket;

import android.util.Log;

public class Packet {
    private final int type;
    private final byte[] data;

    public Packet(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public int getType() {
        return type;
    }

    public void reportError(String code, String message, String host, int port) {
        Log.e("Packet", "type " + type + " to " + host + ":" + port + " failed: code=" + code + " " + message);
    }

    public interface PacketCallback {
        void onSuccess(Packet packet);

        void onFailure();
    }
}
