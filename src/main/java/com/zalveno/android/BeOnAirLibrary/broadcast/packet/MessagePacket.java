/*
 * Holds an outgoing name and message text and serializes them, with the fixed id "message", into a
 * JSON string.
 */
package com.zalveno.android.BeOnAirLibrary.broadcast.packet;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagePacket implements Packet {
    private String name;
    private String message;
    private String messageId = "message";

    public MessagePacket(String name, String message) {
        this.name = name;
        this.message = message;
    }

    @Override
    public String getId() {
        return messageId;
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", name);
            jsonObject.put("message", message);
            jsonObject.put("id", messageId);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only if a put fails, so toJson can return null and callers must check the result
        // before using it.
        return null;
    }
}
