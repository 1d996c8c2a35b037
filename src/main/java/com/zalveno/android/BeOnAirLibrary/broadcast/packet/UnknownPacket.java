/*
 * Wraps any message whose id the factory did not recognise, keeping that id so callers can still
 * see what arrived.
 */
package com.zalveno.android.BeOnAirLibrary.broadcast.packet;

import org.json.JSONException;
import org.json.JSONObject;

public class UnknownPacket implements Packet {
    private String packetId;
    public UnknownPacket(JSONObject jsonObject) {
        try {
            packetId = jsonObject.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getId() {
        return packetId;
    }
}
