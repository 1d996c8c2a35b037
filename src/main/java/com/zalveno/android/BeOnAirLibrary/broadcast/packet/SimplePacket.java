/*
 * Keeps only the id of a message with no other content; a missing id prints the stack trace and
 * leaves getId returning null.
 */
package com.zalveno.android.BeOnAirLibrary.broadcast.packet;

import org.json.JSONException;
import org.json.JSONObject;

public class SimplePacket implements Packet {
    private String packetId;

    public SimplePacket(JSONObject jsonObject) {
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
