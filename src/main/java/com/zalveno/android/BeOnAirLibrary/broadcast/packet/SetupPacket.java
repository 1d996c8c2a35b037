/*
 * Decodes the setup message into control, audio and sample-rate numbers plus recording,
 * sub-stream, protection and corp flags. Every field is read once in the constructor; only
 * allowRec can change afterwards, through setAllowRec.
 */
package com.zalveno.android.BeOnAirLibrary.broadcast.packet;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupPacket implements Packet {
    /*
   * {"id":"setup","control":1,"audio":1,"sampleRate":16000,"allowRec":true,"subStream":true,"speaker":"...","protected":true,"passcode":"testCode","corp":false}
   */
    private String packetId;
    private int control;
    private int audio;
    private int sampleRate;
    private boolean allowRec;
    private boolean corp;
    private boolean subStream;
    private boolean protectedMode;
    private String passcode;
    private String speaker;

    public SetupPacket(JSONObject jsonObject) {
        try {
            packetId = jsonObject.getString("id");
            // Values are fetched as strings and then parsed, so both 16000 and "16000" give 16000.
            // A value such as "16k" throws NumberFormatException, which the JSONException handler
            // does not catch.
            control = Integer.parseInt(jsonObject.getString("control"));
            audio = Integer.parseInt(jsonObject.getString("audio"));
            sampleRate = Integer.parseInt(jsonObject.getString("sampleRate"));
            // Boolean.parseBoolean accepts "true" in any case and treats every other string,
            // including "1", as false.
            allowRec = Boolean.parseBoolean(jsonObject.getString("allowRec"));
            subStream = Boolean.parseBoolean(jsonObject.getString("subStream"));
            protectedMode = Boolean.parseBoolean(jsonObject.getString("protected"));
            corp = Boolean.parseBoolean(jsonObject.getString("corp"));
            // passcode and speaker are read only when their flag is true and otherwise stay null;
            // a missing key anywhere above ends the block and leaves every later field at its
            // default.
            if(protectedMode) {
                passcode = jsonObject.getString("passcode");
            }
            if(subStream) {
                speaker = jsonObject.getString("speaker");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getId() {
        return packetId;
    }

    public void setAllowRec(boolean allowRec){
        this.allowRec = allowRec;
    }

    public int getControl() {
        return control;
    }

    public int getAudio() {
        return audio;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public boolean isAllowRec() {
        return allowRec;
    }

    public boolean isCorp() {
        return corp;
    }

    public boolean isSubStream() {
        return subStream;
    }

    public boolean isProtected() {
        return protectedMode;
    }

    public String getPasscode() {
        return passcode;
    }

    public String getSpeaker() {
        return speaker;
    }
}
