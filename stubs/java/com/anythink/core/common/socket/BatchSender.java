// Stand-in for the TopOn ad SDK's internals (not served by any registry): sends tracked events over the tracking socket.
package com.anythink.core.common.socket;

import com.anythink.core.common.entity.EventRecord;
import com.anythink.core.common.entity.Offer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class BatchSender {
    private final List<EventRecord> records;
    private int type;
    private String param;

    public BatchSender(List<EventRecord> records) {
        this.records = records;
    }

    public void configure(int type, String param) {
        this.type = type;
        this.param = param;
    }

    public void send(Packet.PacketCallback callback) {
        try {
            JSONArray array = new JSONArray();
            for (EventRecord record : records) {
                JSONObject item = new JSONObject();
                item.put("type", record.type);
                item.put("ad_type", record.adData.getAdType());
                item.put("timestamp", record.timestamp);
                if (record.adData instanceof Offer) {
                    Offer offer = (Offer) record.adData;
                    item.put("offer_id", offer.getOfferId());
                    item.put("placement_id", offer.getPlacementId());
                    item.put("price", offer.getPrice());
                    item.put("currency", offer.getCurrency());
                    item.put("order_id", offer.getOrderId());
                }
                array.put(item);
            }
            JSONObject body = new JSONObject();
            body.put("param", param);
            body.put("records", array);
            SocketSender.getInstance().sendAsync(new Packet(type, body.toString().getBytes(StandardCharsets.UTF_8)), callback);
        } catch (JSONException e) {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }
}
