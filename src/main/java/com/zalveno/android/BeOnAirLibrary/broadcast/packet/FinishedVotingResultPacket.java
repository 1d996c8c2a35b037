/*
 * Parses an end-of-voting message from a JSON object into vote tallies and a list of individual
 * answers. The constructor does all the work in two independent try blocks. A missing or malformed
 * answers array therefore still leaves the scalar fields read, and the getters only return what
 * was stored.
 */
package com.zalveno.android.BeOnAirLibrary.broadcast.packet;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FinishedVotingResultPacket implements Packet {
    /*
    * {"id":"finishedVotingResult",
    *  "answerType":true,
    *  "finishedVoting":true,
    *  "yesCount":2,
    *  "noCount":2,
    *  "refrainCount":2,
    *  "votingID":1,
    *  "answers":[
    *      {"votingID":1,"answer":1,"id":"votingAnswer","name":"..."},
    *      {"votingID":1,"answer":2,"id":"votingAnswer","name":"..."}]
    * }
    */

    private boolean answerType;
    private boolean finishedVoting;
    private int votingId;
    private int yesCount = 0;
    private int noCount = 0;
    private int refrainCount = 0;
    private ArrayList<VotingAnswer> answers= new ArrayList<VotingAnswer>();

    public FinishedVotingResultPacket(JSONObject jsonObject) {
        try {
            // Each element becomes a VotingAnswer; if an element is not an object, the loop stops
            // there and keeps the answers added before it.
            JSONArray jsonArray = jsonObject.getJSONArray("answers");
            for(int i=0; i<jsonArray.length(); i++){
                answers.add(new VotingAnswer(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Keys are read in this order, so a missing votingID, answerType or finishedVoting
            // ends the block and leaves every later field at its default, with the counts at 0.
            votingId = jsonObject.getInt("votingID");
            answerType = jsonObject.getBoolean("answerType");
            finishedVoting = jsonObject.getBoolean("finishedVoting");
            if(jsonObject.has("yesCount")) {
                yesCount = jsonObject.getInt("yesCount");
            }
            if(jsonObject.has("noCount")) {
                noCount = jsonObject.getInt("noCount");
            }
            if(jsonObject.has("refrainCount")) {
                refrainCount = jsonObject.getInt("refrainCount");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getId() {
        // Returns the factory constant rather than the received id, so an id that arrived as
        // "FinishedVotingResult" is still reported in the factory's spelling.
        return PacketFactory.finishedVotingResultId;
    }

    public boolean isAnswerType() {
        return answerType;
    }

    public int getYesCount() {
        return yesCount;
    }

    public int getNoCount() {
        return noCount;
    }

    public int getRefrainCount() {
        return refrainCount;
    }
}
