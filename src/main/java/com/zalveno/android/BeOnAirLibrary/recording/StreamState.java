/*
 * Process-wide state of the current stream. UdpSocketClient reads the stream name once, when
 * built, and accepts it as a second sender address.
 */
package com.zalveno.android.BeOnAirLibrary.recording;

public class StreamState {

    private static final StreamState instance = new StreamState();

    private boolean listening = false;
    private String streamName = null;

    private StreamState() {
    }

    public static StreamState getInstance() {
        return instance;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    public void setListening(boolean listening) {
        this.listening = listening;
    }

    public boolean isListening() {
        return listening;
    }

    public String getStreamName() {
        return streamName;
    }
}
