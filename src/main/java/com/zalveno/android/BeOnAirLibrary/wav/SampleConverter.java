package com.zalveno.android.BeOnAirLibrary.wav;

/**
 * Converts the received 8-bit samples for the 16-bit AudioTrack and WavWriter.
 */
public class SampleConverter {

    /**
     * One 8-bit signed sample scaled to the 16-bit range, for example 1 gives 256.
     */
    public static double toNormalized(byte sample) {
        return sample * 256;
    }
}
