/*
 * Carries a voting question and its flags, and produces answers tied to it. The constructor stores
 * the id, voting id, question text and flags. createAnswer then copies votingId into each
 * VotingAnswer so the reply references this voting.
 */
package com.zalveno.android.BeOnAirLibrary.broadcast.packet;

import org.json.JSONException;
import org.json.JSONObject;

public class VotingDataPacket implements Packet {
    /*
    * {"id":"votingData","questionText":"test","answerType":true,"anonymous":true,"votingID":1}
    */

    private String packetId;
    private String questionText;
    private boolean answerType;
    private boolean anonymous;
    private int votingId;

    public VotingDataPacket(JSONObject jsonObject) {
        try {
            packetId = jsonObject.getString("id");
            // A missing key stops the remaining reads, so votingId can stay 0 and every answer
            // created later would carry 0.
            votingId = jsonObject.getInt("votingID");
            questionText = jsonObject.getString("questionText");
            answerType = jsonObject.getBoolean("answerType");
            anonymous = jsonObject.getBoolean("anonymous");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public VotingAnswer createAnswer(int answer){
        // the answer is created with an empty name
        return new VotingAnswer(votingId, "", answer);
    }

    @Override
    public String getId() {
        return packetId;
    }

    public String getQuestionText() {
        return questionText;
    }

    public boolean isAnswerType() {
        return answerType;
    }
}
