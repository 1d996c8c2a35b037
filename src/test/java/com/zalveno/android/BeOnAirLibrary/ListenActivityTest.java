/*
 * Robolectric tests that drive ListenActivity over real UDP on the loopback interface. Each test
 * stores an XorCipher-encoded setup in SessionHolder and builds the activity, then sends encoded
 * JSON to the control port and raw audio datagrams to the audio port of a multicast group. The
 * test's own MulticastSocket joins that group on the control port, so it also gets what the
 * activity sends there, and receive picks those out by id. Played audio is caught by the
 * RecordingAudioTrack shadow, and waitFor and receive idle the main looper while they wait so that
 * posted UI work can run.
 */
package com.zalveno.android.BeOnAirLibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalveno.android.BeOnAirLibrary.broadcast.XorCipher;
import com.zalveno.android.BeOnAirLibrary.dialogs.StreamListDialog;
import com.zalveno.android.BeOnAirLibrary.dialogs.VotingDialog;
import com.zalveno.android.BeOnAirLibrary.dialogs.VotingResultsDialog;
import com.zalveno.android.BeOnAirLibrary.recording.RecordingStore;
import com.zalveno.android.BeOnAirLibrary.recording.SessionHolder;
import com.zalveno.android.BeOnAirListener.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.ServiceInfoImpl;

/**
 * Plays the speaker: announces a setup through SessionHolder, sends datagrams to the control and
 * audio ports from 127.0.0.1 and reads what ListenActivity sends on the control port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ListenActivityTest.RecordingAudioTrack.class)
public class ListenActivityTest {
    /**
     * Written into the setup JSON by start, so the activity uses the same ports the test sends to
     * and listens on.
     */
    private static final int CONTROL = 50101;
    private static final int AUDIO = 50102;
    /**
     * The same cipher encodes the setup and every control datagram the test sends and decodes
     * every reply, so both sides must share it.
     */
    private static final XorCipher cipher = new XorCipher("YOUR_CIPHER_KEY");

    /** ShadowAudioTrack reports byte writes only; this one also keeps the 16-bit samples. */
    @Implements(AudioTrack.class)
    public static class RecordingAudioTrack extends ShadowAudioTrack {
        /**
         * Static because Robolectric creates the shadow instances itself; synchronized because
         * samples may be added while the test reads size and elements, and setUp clears it before
         * each test.
         */
        static final List<Short> written = Collections.synchronizedList(new ArrayList<Short>());

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Copies only size samples starting at offset, so a partial write of a buffer records
            // just that part, and reports every sample as written.
            for (int i = 0; i < size; i++) {
                written.add(data[offset + i]);
            }
            return size;
        }
    }

    private MulticastSocket control;
    private ActivityController<ListenActivity> controller;
    private AudioManager audioManager;

    @Before
    public void setUp() throws Exception {
        RecordingAudioTrack.written.clear();
        // Gives the shadowed WifiManager a loopback address, which is why the listener datagram in
        // joinShowsTheStreamAndSignalsTheListener reports host 127.0.0.1.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(wifiInfo);
        audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Binding the control port and joining the group lets the test see the activity's
        // datagrams; the 200 ms timeout keeps receive from blocking, so it can idle the looper
        // between reads.
        control = new MulticastSocket(CONTROL);
        control.joinGroup(InetAddress.getByName("228.227.226.225"));
        control.setSoTimeout(200);
    }

    @After
    public void tearDown() {
        // Skips activities a test has already destroyed, so none is destroyed twice.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Closing frees the control port for the next test's setUp.
        control.close();
    }

    private ListenActivity start(String protectedFlag, String allowRec, boolean recordStream) throws Exception {
        // Every value is a JSON string, numbers and flags alike; protected and allowRec take "0"
        // or "1", and 1234 is the passcode the passcode test types as the right one.
        String setup = "{\"control\":\"" + CONTROL + "\",\"audio\":\"" + AUDIO + "\",\"sampleRate\":\"16000\","
                + "\"allowRec\":\"" + allowRec + "\",\"subStream\":\"0\",\"protected\":\"" + protectedFlag + "\","
                + "\"passcode\":\"1234\",\"corp\":\"0\"}";
        // The setup is stored encoded under the setup key of the service's properties, with the
        // control port as the service port.
        ServiceInfo info = ServiceInfo.create("_beonair._tcp.local.", "Room 1", CONTROL, 0, 0,
                Collections.singletonMap("setup", cipher.encode(setup)));
        // ServiceInfo.create gives the service no address, so addAddress is reached through
        // reflection to attach the loopback address.
        ReflectionHelpers.callInstanceMethod(ServiceInfoImpl.class, info, "addAddress",
                ReflectionHelpers.ClassParameter.from(Inet4Address.class, InetAddress.getByName("127.0.0.1")));
        SessionHolder.getInstance().setSession(info);
        // setup() drives the activity through create, start and resume before the test touches it.
        controller = Robolectric.buildActivity(ListenActivity.class,
                new Intent().putExtra("recordStream", recordStream)).setup();
        return controller.get();
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for up to 10 seconds, idling the main looper between checks so posted UI updates
        // run; the final assert fails the test if the deadline passed first.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    private void send(String json) throws Exception {
        // A control datagram is the encoded JSON followed by CRLF, sent from the loopback address
        // to the group's control port.
        send((cipher.encode(json) + "\r\n").getBytes("UTF-8"), CONTROL, "127.0.0.1");
    }

    private void send(byte[] data, int port, String from) throws Exception {
        // Binding to from with port 0 sets the datagram's source address, which lets
        // playsTheSpeakersAudioInOrderOnly send from a second host.
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(from, 0));
        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("228.227.226.225"), port));
        socket.close();
    }

    private void sendAudio(int sequence, String from, byte... samples) throws Exception {
        // Layout of an audio datagram: a 12-byte little-endian header of an int sequence and a
        // zero long, then the 8-bit samples; three samples make a 15-byte datagram.
        ByteBuffer datagram = ByteBuffer.allocate(12 + samples.length).order(ByteOrder.LITTLE_ENDIAN);
        datagram.putInt(sequence).putLong(0).put(samples);
        send(datagram.array(), AUDIO, from);
    }

    /** The next datagram on the control port with the given id, decoded. */
    private JSONObject receive(String id) throws Exception {
        // Replies longer than 4096 bytes would be cut off by the packet.
        byte[] buffer = new byte[4096];
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idles before each read so work the activity posted to the main thread runs even
            // while nothing has arrived.
            shadowOf(Looper.getMainLooper()).idle();
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                control.receive(packet);
            } catch (SocketTimeoutException e) {
                // A timeout only loops again, so the 10-second deadline is checked about every 200
                // ms.
                continue;
            }
            // trim drops surrounding whitespace such as a trailing CRLF before the text is
            // decoded.
            JSONObject json = new JSONObject(cipher.decode(new String(packet.getData(), 0, packet.getLength()).trim().getBytes()));
            // Any datagram with another id is skipped, so callers can wait for one kind among all
            // the group traffic.
            if (json.getString("id").equals(id)) {
                return json;
            }
        }
        throw new AssertionError("no " + id + " datagram");
    }

    private String text(ListenActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void enter(Dialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.edit_field)).setText(text);
        dialog.findViewById(R.id.yes_btn).performClick();
    }

    @Test
    public void joinShowsTheStreamAndSignalsTheListener() throws Exception {
        // Flags "0" and "0": an open stream with recording not allowed.
        final ListenActivity activity = start("0", "0", false);

        assertEquals("Connected", text(activity, R.id.status_text));
        assertEquals("Room 1", text(activity, R.id.publisher_name));
        JSONObject listener = receive("listener");
        assertEquals("127.0.0.1", listener.getString("host"));
        // The listener datagram carries exactly two keys, its id and host.
        assertEquals(2, listener.length());

        final String first = text(activity, R.id.timer_value);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.timer_value).getVisibility());
        // The timer must change within the wait, showing it ticks once the stream is joined.
        waitFor(() -> !text(activity, R.id.timer_value).equals(first));
    }

    @Test
    public void playsTheSpeakersAudioInOrderOnly() throws Exception {
        start("0", "0", false);
        receive("listener");
        // Gives the activity time to open its audio socket, since datagrams sent earlier would be
        // lost.
        Thread.sleep(500);

        // Five bytes is shorter than the 12-byte header, and nothing from it appears in expected.
        send(new byte[5], AUDIO, "127.0.0.1");
        sendAudio(1, "127.0.0.1", (byte) 1, (byte) 2, (byte) 3);
        sendAudio(2, "127.0.0.1", (byte) -4, (byte) 5);
        sendAudio(2, "127.0.0.1", (byte) 7, (byte) 7);
        sendAudio(3, "127.0.0.2", (byte) 9, (byte) 9);
        sendAudio(4, "127.0.0.1", (byte) 6);

        short[] expected = {256, 512, 768, -1024, 1280, 1536};
        waitFor(() -> RecordingAudioTrack.written.size() >= expected.length);
        // Waits a little longer so any late extra sample would show up and fail the comparison.
        Thread.sleep(200);
        short[] played = new short[RecordingAudioTrack.written.size()];
        for (int i = 0; i < played.length; i++) {
            played[i] = RecordingAudioTrack.written.get(i);
        }
        assertArrayEquals(expected, played);
    }

    @Test
    public void recordsTheStreamOnlyWhenTheBoxWasTicked() throws Exception {
        File directory = new File(RecordingStore.getDirectory(2));

        // Recording is allowed but the box was not ticked, so closing must leave no file behind.
        ListenActivity unticked = start("0", "1", false);
        receive("listener");
        unticked.findViewById(R.id.close_btn).performClick();
        controller.pause().stop().destroy();
        // Passes when the directory does not exist or is empty.
        assertFalse(directory.exists() && directory.list().length > 0);

        ListenActivity ticked = start("0", "1", true);
        receive("listener");
        assertEquals(View.VISIBLE, ticked.findViewById(R.id.rec).getVisibility());
        // Lets the audio socket open before the samples are sent.
        Thread.sleep(500);
        sendAudio(1, "127.0.0.1", (byte) 1, (byte) -2, (byte) 3);
        waitFor(() -> RecordingAudioTrack.written.size() >= 3);
        ticked.findViewById(R.id.close_btn).performClick();

        String[] files = directory.list();
        assertEquals(1, files.length);
        // Closing writes exactly one file, named after the stream, an underscore, digits and .wav.
        assertTrue(files[0], files[0].matches("Room 1_\\d+\\.wav"));
        byte[] wav = Files.readAllBytes(new File(directory, files[0]).toPath());
        // Skips the 44-byte WAV header; three 8-bit samples become six bytes of 16-bit
        // little-endian data, 1, -2 and 3 times 256.
        ByteBuffer samples = ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(6, samples.remaining());
        assertEquals(256, samples.getShort());
        assertEquals(-512, samples.getShort());
        assertEquals(768, samples.getShort());
    }

    @Test
    public void asksThePasscodeUntilItIsRightOrCancelled() throws Exception {
        start("1", "0", false);
        // A protected stream opens the passcode dialog before anything else happens.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Enter the passcode", ((TextView) ask.findViewById(R.id.field_title)).getText().toString());

        enter(ask, "0000");
        Dialog again = ShadowDialog.getLatestDialog();
        // A wrong code opens a new dialog with a new title rather than reusing the first.
        assertNotEquals(ask, again);
        assertEquals("Wrong passcode, try again", ((TextView) again.findViewById(R.id.field_title)).getText().toString());
        enter(again, "1234");
        // The listener datagram shows the right code led to joining the stream.
        receive("listener");
        controller.pause().stop().destroy();

        ListenActivity cancelled = start("1", "0", false);
        ShadowDialog.getLatestDialog().cancel();
        // Cancelling the passcode dialog finishes the activity instead of joining.
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void sendsAMessageUnderTheAskedName() throws Exception {
        ListenActivity activity = start("0", "0", false);
        activity.findViewById(R.id.send_message_btn).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        // The first press of send asks for a name, and the message dialog follows it.
        assertEquals("Your name", ((TextView) name.findViewById(R.id.field_title)).getText().toString());
        enter(name, "Anna");

        Dialog message = ShadowDialog.getLatestDialog();
        enter(message, "   ");
        // A blank message leaves the dialog open and sends nothing; Hello closes it and is sent.
        assertTrue(message.isShowing());
        enter(message, "Hello");
        assertFalse(message.isShowing());

        JSONObject sent = receive("message");
        assertEquals("Anna", sent.getString("name"));
        assertEquals("Hello", sent.getString("message"));
    }

    @Test
    public void answersAVote() throws Exception {
        start("0", "0", false);
        receive("listener");
        send("{\"id\":\"votingData\",\"questionText\":\"Louder?\",\"answerType\":false,\"anonymous\":false,\"votingID\":7}");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof VotingDialog);

        Dialog vote = ShadowDialog.getLatestDialog();
        assertEquals("Louder?", ((TextView) vote.findViewById(R.id.question_text)).getText().toString());
        // answerType false offers only yes and no, so the neutral button is hidden.
        assertEquals(View.GONE, vote.findViewById(R.id.neutral_btn).getVisibility());
        vote.findViewById(R.id.no_btn).performClick();

        JSONObject answer = receive("votingAnswer");
        // No is sent as answer 1, along with the voting id it answers.
        assertEquals(1, answer.getInt("answer"));
        assertEquals(7, answer.getInt("votingID"));
    }

    @Test
    public void showsTheVotingResults() throws Exception {
        start("0", "0", false);
        receive("listener");
        send("{\"id\":\"finishedVotingResult\",\"answerType\":true,\"finishedVoting\":true,\"votingID\":7,"
                + "\"yesCount\":2,\"noCount\":1,\"refrainCount\":3,\"answers\":[]}");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof VotingResultsDialog);
        Dialog withRefrained = ShadowDialog.getLatestDialog();
        // With answerType true a third line shows the refrained count; the second result below,
        // with false, shows only yes and no.
        assertEquals("Yes: 2\nNo: 1\nRefrained: 3",
                ((TextView) withRefrained.findViewById(R.id.question_text)).getText().toString());

        send("{\"id\":\"finishedVotingResult\",\"answerType\":false,\"finishedVoting\":true,\"votingID\":8,"
                + "\"yesCount\":4,\"noCount\":0,\"answers\":[]}");
        // Both results open a VotingResultsDialog, so the wait is for a different dialog object.
        waitFor(() -> ShadowDialog.getLatestDialog() != withRefrained);
        assertEquals("Yes: 4\nNo: 0",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.question_text)).getText().toString());
    }

    @Test
    public void waitsForTheStreamWhenItEndsOrPauses() throws Exception {
        // end and pause must lead to the same behaviour, so one loop checks both.
        for (String id : new String[] {"end", "pause"}) {
            final ListenActivity activity = start("0", "0", false);
            receive("listener");
            Dialog before = ShadowDialog.getLatestDialog();
            send("{\"id\":\"" + id + "\"}");
            waitFor(() -> text(activity, R.id.status_text).equals("Waiting for stream…"));
            // No dialog opens at once; the stream list only appears later.
            assertEquals(before, ShadowDialog.getLatestDialog());
            shadowOf(Looper.getMainLooper()).idle();
            String stoppedAt = text(activity, R.id.timer_value);
            Thread.sleep(1100);
            shadowOf(Looper.getMainLooper()).idle();
            // The timer text stays the same across more than a second, so the timer has stopped.
            assertEquals(stoppedAt, text(activity, R.id.timer_value));

            // idleFor advances the looper's clock, which lets the delayed stream list dialog show;
            // the real-time sleep above does not move that clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertTrue(ShadowDialog.getLatestDialog() instanceof StreamListDialog);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().dismiss();
            activity.findViewById(R.id.close_btn).performClick();
            assertTrue(activity.isFinishing());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void leavesWithByeAndRestoresTheVolume() throws Exception {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ListenActivity activity = start("0", "0", false);
        receive("listener");
        // Volume is 5 before joining and 9 while listening; after destroy it must be back to 5,
        // the value from before joining.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);

        activity.findViewById(R.id.close_btn).performClick();
        // Closing sends bye before the activity finishes.
        receive("bye");
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void boostsAtMaximumVolumeAndDimsTheScreen() throws Exception {
        // A system brightness of 120 is what undimming restores, as 120/255 of full window
        // brightness.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 120);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // One step below maximum, so the first press only shows the max volume toast and leaves
        // the receiver's volume at 1.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0);
        ListenActivity activity = start("0", "0", false);
        View loud = activity.findViewById(R.id.dim_btn);
        Object receiver = ReflectionHelpers.getField(activity, "broadcastReceiver");

        loud.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("max volume"));
        assertEquals(1, (int) ReflectionHelpers.getField(receiver, "volume"));

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        loud.performClick();
        // At maximum volume each press toggles volume between 1 and 2 and swaps the button
        // background between buttonshape_main and buttonshape.
        assertEquals(2, (int) ReflectionHelpers.getField(receiver, "volume"));
        assertEquals(R.drawable.buttonshape_main, shadowOf(loud.getBackground()).getCreatedFromResId());
        loud.performClick();
        assertEquals(1, (int) ReflectionHelpers.getField(receiver, "volume"));
        assertEquals(R.drawable.buttonshape, shadowOf(loud.getBackground()).getCreatedFromResId());

        activity.dimScreen(null);
        // The first dimScreen sets window brightness to 0; the second restores the system value
        // scaled into 0 to 1.
        assertEquals(0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        activity.dimScreen(null);
        assertEquals(120 / 255f, activity.getWindow().getAttributes().screenBrightness, 0f);
    }
}
