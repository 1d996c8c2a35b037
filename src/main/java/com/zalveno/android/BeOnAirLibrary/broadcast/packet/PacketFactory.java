/*
 * Turns a received JSON object into a Packet subtype chosen by its "id" field, logging each id it
 * sees. Matching is case-insensitive, so "Setup" also yields a SetupPacket.
 */
package com.zalveno.android.BeOnAirLibrary.broadcast.packet;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PacketFactory {
    public static String setupId = "setup";
    public static String endId = "end";
    public static String pauseId = "pause";
    public static String votingDataId = "votingData";
    public static String finishedVotingResultId = "finishedVotingResult";

    public static String interpreterId = "interpreter";

    public static Packet create(JSONObject jsonObject) throws JSONException {
        // A missing id throws JSONException out of create, unlike the packet constructors, which
        // catch their own parse errors.
        String packetId = jsonObject.getString("id");
        Log.d("Packet factory", "Received id!!! - " + packetId);
        if (packetId.equalsIgnoreCase(setupId)) {
            return new SetupPacket(jsonObject);
        } else if (packetId.equalsIgnoreCase(votingDataId)) {
            return new VotingDataPacket(jsonObject);
        } else if (packetId.equalsIgnoreCase(finishedVotingResultId)) {
            return new FinishedVotingResultPacket(jsonObject);
        } else if (packetId.equalsIgnoreCase(endId)) {
            // end, pause and interpreter all map to SimplePacket, which keeps nothing but the id.
            return new SimplePacket(jsonObject);
        } else if (packetId.equalsIgnoreCase(pauseId)) {
            return new SimplePacket(jsonObject);
        } else if (packetId.equalsIgnoreCase(interpreterId)) {
            return new SimplePacket(jsonObject);
        }
        // Any id not matched above gives an UnknownPacket, never null.
        return new UnknownPacket(jsonObject);
    }
}
