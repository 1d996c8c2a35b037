/*
 * Represents one answer to a voting. It is built either from values or from a received JSON
 * object, and is serialized back using the same keys.
 */
package com.zalveno.android.BeOnAirLibrary.broadcast.packet;

import org.json.JSONException;
import org.json.JSONObject;

public class VotingAnswer implements Packet {
    /**
     * yesAnswer has no initializer and so holds 0, beside noAnswer 1 and refrainAnswer 2.
     */
    public static int yesAnswer;
    public static int noAnswer = 1;
    public static int refrainAnswer = 2;
    private String votingAnswerId = "votingAnswer";
    private String name;
    private int answer;
    private int votingId;

    public VotingAnswer(int votingId, String name, int answer) {
        this.votingId = votingId;
        this.name = name;
        this.answer = answer;
    }

    public VotingAnswer(JSONObject answer) {
        try {
            votingId = answer.getInt("votingID");
            name = answer.getString("name");
            this.answer = answer.getInt("answer");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getId() {
        return votingAnswerId;
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Writes exactly the keys the JSON constructor reads, so this output parses back into
            // the same values; null is returned only if a put fails.
            jsonObject.put("votingID", votingId);
            jsonObject.put("name", name);
            jsonObject.put("id", votingAnswerId);
            jsonObject.put("answer", answer);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;

    }
}
