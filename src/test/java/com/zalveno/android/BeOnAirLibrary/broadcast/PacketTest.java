/*
 * Robolectric unit tests of the broadcast protocol layer: XorCipher round trips, PacketFactory's
 * choice of packet class by the id key, and how SetupPacket and FinishedVotingResultPacket read
 * their fields from JSON. They run under Robolectric because these classes use Android's org.json
 * classes.
 */
package com.zalveno.android.BeOnAirLibrary.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalveno.android.BeOnAirLibrary.broadcast.packet.FinishedVotingResultPacket;
import com.zalveno.android.BeOnAirLibrary.broadcast.packet.PacketFactory;
import com.zalveno.android.BeOnAirLibrary.broadcast.packet.SetupPacket;
import com.zalveno.android.BeOnAirLibrary.broadcast.packet.SimplePacket;
import com.zalveno.android.BeOnAirLibrary.broadcast.packet.UnknownPacket;
import com.zalveno.android.BeOnAirLibrary.broadcast.packet.VotingDataPacket;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketTest {

    @Test
    public void xorCipherDecodesWhatItEncodes() throws Exception {
        XorCipher cipher = new XorCipher("YOUR_CIPHER_KEY");
        // Includes a non-ASCII character and, as its own text says, is longer than the key, so the
        // round trip covers both.
        String text = "{\"id\":\"message\",\"name\":\"Jörg\",\"message\":\"a longer text than the key\"}";
        String encoded = cipher.encode(text);
        // The encoded form must not contain the plain words of the text.
        assertFalse(encoded.contains("message"));
        assertEquals(text, cipher.decode(encoded.getBytes("UTF-8")));
    }

    @Test
    public void factoryPicksTheClassByIdInAnyCase() throws Exception {
        // Ids match whatever their case: SETUP and votingdata still pick SetupPacket and
        // VotingDataPacket.
        assertTrue(PacketFactory.create(new JSONObject("{\"id\":\"SETUP\"}")) instanceof SetupPacket);
        assertTrue(PacketFactory.create(new JSONObject("{\"id\":\"votingdata\"}")) instanceof VotingDataPacket);
        assertTrue(PacketFactory.create(new JSONObject("{\"id\":\"finishedVotingResult\"}")) instanceof FinishedVotingResultPacket);
        // End and pause both give a SimplePacket.
        assertTrue(PacketFactory.create(new JSONObject("{\"id\":\"End\"}")) instanceof SimplePacket);
        assertTrue(PacketFactory.create(new JSONObject("{\"id\":\"pause\"}")) instanceof SimplePacket);
        // An id with no class of its own, such as listener, gives an UnknownPacket rather than
        // null or an exception.
        assertTrue(PacketFactory.create(new JSONObject("{\"id\":\"listener\"}")) instanceof UnknownPacket);
    }

    @Test(expected = JSONException.class)
    public void factoryThrowsWithoutId() throws Exception {
        // A JSON object without an id key makes the factory throw JSONException.
        PacketFactory.create(new JSONObject("{\"control\":1}"));
    }

    @Test
    public void setupParsesTextNumbersAndOptionalKeys() throws Exception {
        // Numbers may come as JSON strings or as numbers, and flags as the strings true or false
        // in any case.
        SetupPacket open = new SetupPacket(new JSONObject("{\"id\":\"setup\",\"control\":\"5001\",\"audio\":5002,"
                + "\"sampleRate\":\"16000\",\"allowRec\":\"true\",\"subStream\":\"false\",\"protected\":\"false\","
                + "\"passcode\":\"secret\",\"speaker\":\"Anna\",\"corp\":\"false\"}"));
        assertEquals(5001, open.getControl());
        assertEquals(5002, open.getAudio());
        assertEquals(16000, open.getSampleRate());
        assertTrue(open.isAllowRec());
        assertNull(open.getPasscode());
        // In this open setup passcode and speaker both read as null although the JSON carries
        // them.
        assertNull(open.getSpeaker());

        SetupPacket closed = new SetupPacket(new JSONObject("{\"id\":\"setup\",\"control\":1,\"audio\":2,"
                + "\"sampleRate\":8000,\"allowRec\":\"false\",\"subStream\":\"true\",\"protected\":\"TRUE\","
                + "\"corp\":\"false\",\"passcode\":\"secret\",\"speaker\":\"Anna\"}"));
        // With protected TRUE and subStream true, passcode and speaker keep their values.
        assertEquals("secret", closed.getPasscode());
        assertEquals("Anna", closed.getSpeaker());

        SetupPacket cut = new SetupPacket(new JSONObject("{\"id\":\"setup\",\"control\":1,\"sampleRate\":8000}"));
        assertEquals(1, cut.getControl());
        assertEquals(0, cut.getAudio());
        // With fewer keys, control is still read while audio and sampleRate both come back 0.
        assertEquals(0, cut.getSampleRate());
    }

    @Test
    public void votingResultCountsDefaultToZero() throws Exception {
        FinishedVotingResultPacket result = new FinishedVotingResultPacket(new JSONObject(
                "{\"id\":\"finishedVotingResult\",\"answerType\":true,\"finishedVoting\":true,\"votingID\":3,\"yesCount\":4}"));
        assertEquals(4, result.getYesCount());
        assertEquals(0, result.getNoCount());
        // Counts missing from the JSON read as 0 rather than throwing.
        assertEquals(0, result.getRefrainCount());
        assertTrue(result.isAnswerType());
    }
}
