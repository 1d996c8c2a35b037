/*
 * Plays, and optionally records, a live mono audio stream carried in multicast UDP datagrams.
 * doInBackground receives datagrams on the configured port and keeps those from the session host
 * whose sequence number advances. It writes their payload, after a 12-byte header, into a pipe. A
 * daemon timer drains the pipe every 20 ms and turns each byte into a 16-bit sample through
 * SampleConverter and the volume gain. It then appends the block to the WAV writer when recording,
 * feeds the AudioTrack, and posts the block's peak to the listener. stop() tears everything down
 * under the same monitor the timer's write block holds, so no block is written while the file or
 * track is being closed.
 */
package com.zalveno.android.BeOnAirLibrary.broadcast;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zalveno.android.BeOnAirLibrary.broadcast.packet.SetupPacket;
import com.zalveno.android.BeOnAirLibrary.recording.RecordingStore;
import com.zalveno.android.BeOnAirLibrary.recording.SessionHolder;
import com.zalveno.android.BeOnAirLibrary.wav.SampleConverter;
import com.zalveno.android.BeOnAirLibrary.wav.WavWriter;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import javax.jmdns.ServiceInfo;

public class UdpBroadcastReceiver extends AsyncTask<Void, Void, Boolean> {

    /**
     * Receives the peak sample of each played block, a value from 0 to 32767, on the thread whose
     * Looper built the receiver.
     */
    public interface StatusListener {
        void onStatus(int event);
    }

    private Context context;
    /**
     * Size in bytes of the datagram buffer, the pipe and each timer read, and in samples of each
     * block; one payload byte becomes one sample.
     */
    private final int bufferSize = 1600;
    private int startDelay = 40;
    private boolean receiving = false;
    private int port;
    private int sampleRate;
    private AudioTrack audioTrack = null;
    private MulticastSocket socket = null;
    private PipedInputStream pipeIn = null;
    private PipedOutputStream pipeOut = null;
    private short[] samples;
    private StatusListener listener;
    private WavWriter wavWriter = null;
    private ServiceInfo session;
    private String directory;
    private String fileName;
    private boolean playing = false;
    /**
     * Index into the gain table in the timer task: 0 mutes, 1 is unit gain, and each step adds
     * 0.5, up to 6 at index 11.
     */
    private int volume = 1;
    private int bufferMultiplier = 1;
    private SetupPacket config;
    private Timer timer;
    private long startTime = 0;
    private int nativeSampleRate;
    private int minBufferSize;
    /**
     * Set by the sequence check when a datagram's number does not go past the last accepted one;
     * such datagrams are not piped.
     */
    private boolean skipPacket;
    private WifiManager.WifiLock wifiLock;
    private WifiManager.MulticastLock multicastLock;

    // delivers the peak level of each played block to the listener
    private Handler statusHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            listener.onStatus(message.what);
        }
    };

    /**
     * Everything is wired here, before execute(). When config allows recording, the file is opened
     * first, so SessionHolder must already hold a session. The track's stream buffer is ten times
     * the device minimum. The timer starts draining the pipe 40 ms later, whether or not the
     * background task runs yet. The status Handler is built without a Looper, so the constructing
     * thread must have one.
     */
    public UdpBroadcastReceiver(final StatusListener listener, SetupPacket config, Context context) {
        this.context = context;
        this.config = config;
        this.port = config.getAudio();
        this.sampleRate = config.getSampleRate();
        this.listener = listener;
        this.session = SessionHolder.getInstance().getSession();
        if (this.config.isAllowRec()) {
            startRecording();
        }

        minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        nativeSampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);

        Log.d("UDPBroadcastReceiver", "device min audiobuffer size = " + String.valueOf(minBufferSize));

        samples = new short[bufferMultiplier * bufferSize];
        audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize * 10,// stream size in bytes
                AudioTrack.MODE_STREAM);
        Log.d("UDPBroadcastReceiver", "head position - " + audioTrack.getPlaybackHeadPosition());
        // The pipe holds bufferSize bytes. When it is full, the receive loop's write blocks until
        // the timer reads. When it is empty, the timer's read waits for the next datagram.
        pipeIn = new PipedInputStream(bufferSize);
        try {
            pipeOut = new PipedOutputStream(pipeIn);
        } catch (IOException e) {
            Log.e("UDPBroadcastReceiver", "IOException", e);
        }
        // Daemon timer, so it does not keep the process alive. schedule uses fixed delay, so a run
        // that waits on the pipe or the track pushes the next run back instead of causing a burst.
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                try {
                    byte[] bytes = new byte[bufferSize];
                    // Blocks until the receive loop has written at least one byte. It may return
                    // fewer than bufferSize bytes, and only that count is converted, recorded and
                    // played.
                    int elements = pipeIn.read(bytes, 0, bufferSize);
                    if (elements == 0) {
                        Log.d("UDPBroadcastReceiver", "nothing is read");
                    }

                    short max = 0;

                    for (int i = 0; i < elements; i++) {
                        // Gain example: volume 3 picks 2.0, so a converted value of 20000 becomes
                        // 40000 and is capped at 32767 before the cast; volume must be an index
                        // from 0 to 11.
                        samples[i] = (short) Math.min(SampleConverter.toNormalized(bytes[i]) * new double[] {0, 1, 1.5, 2, 2.5, 3, 3.5, 4, 4.5, 5, 5.5, 6}[volume], Short.MAX_VALUE);

                        if (samples[i] > max) max = samples[i];
                    }

                    // stop closes the file and releases the track under the same lock
                    synchronized (UdpBroadcastReceiver.this) {
                        if (wavWriter != null) {
                            wavWriter.writeSamples(samples, elements);
                        }

                        if (audioTrack != null) {
                            Log.d("UDPBroadcastReceiver", "head position - " + (audioTrack.getPlaybackHeadPosition() / 16000) + " sec");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                                Log.d("UDPBroadcastReceiver", "frames capacity - " +  audioTrack.getBufferCapacityInFrames());
                                Log.d("UDPBroadcastReceiver", "frames size  - " +  audioTrack.getAudioFormat());
                                Log.d("UDPBroadcastReceiver", "underrun  - " +  audioTrack.getUnderrunCount());
                            }
                            // The track starts on the first block that arrives rather than when it
                            // is built.
                            if (!playing) {
                                audioTrack.play();
                                playing = true;
                            }
                            // In MODE_STREAM this write blocks until the track buffer has room,
                            // which paces the timer thread to playback speed.
                            audioTrack.write(samples, 0, elements);
                            samples = new short[bufferMultiplier * bufferSize];
                        }
                    }

                    // The peak travels as the message's what field, and the Handler passes it to
                    // onStatus unchanged.
                    statusHandler.sendEmptyMessage(max);

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e){
                    e.printStackTrace();
                }
            }

        }, startDelay, 20);

    }

    /**
     * Opens sessionName_startMillis.wav in the streams directory (kind 2) and writes its header.
     * stopRecording later renames the file to sessionName_durationMillis.wav, the form
     * RecordingFile parses. A header failure is only printed.
     */
    private void startRecording() {

        directory = RecordingStore.getDirectory(2);

        File rootDir = new File(directory);

        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }

        startTime = System.currentTimeMillis();

        fileName = session.getName() + "_" + String.valueOf(startTime) + ".wav";

        wavWriter = new WavWriter(directory + "/" + fileName, sampleRate);
        try {
            wavWriter.writeHeader();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void stopRecording() {
        try {
            wavWriter.close();

            long endTime = System.currentTimeMillis();
            // Example: started at 1000000 ms and stopped at 1095400 ms gives Name_95400.wav, which
            // RecordingFile reads as 95 seconds.
            String newFileName = session.getName() + "_" + String.valueOf(endTime - startTime) + ".wav";
            new File(directory + "/" + fileName).renameTo(new File(directory + "/" + newFileName));

        } catch (IOException e){
            Log.e("UDPBroadcastReceiver", e.getMessage(), e);
        }
    }

    /**
     * Runs the receive loop until stop() clears receiving and closes the socket. Returns false
     * when the loop ends normally or the group join failed, since receiving is then never set.
     * Returns true when an exception ends it, such as the SocketException a blocked receive throws
     * once the socket is closed.
     */
    @Override
    protected Boolean doInBackground(Void... arg0) {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        //Keep wifi on while app is running
        WifiManager wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean result = true;

        if (wifiManager != null) {
            try {
                // Keeps Wi-Fi in high-performance mode for the stream; only stop() releases this
                // lock.
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "StreamLock");
                wifiLock.acquire();
                wifiLock.isHeld();

				// allow multicast packets to be received
				multicastLock = wifiManager.createMulticastLock("com.zalveno.beonairListener");
				// Lets the Wi-Fi driver pass multicast datagrams up. The lock is reference
				// counted, so both stop() and the end of this method release it only while isHeld.
				multicastLock.setReferenceCounted(true);
				multicastLock.acquire();

            } catch (Exception e) {
                e.printStackTrace();
            }

            multicastLock.isHeld();
        }
        // End of wifi lock

        try {
            socket = new MulticastSocket(port);

            Log.d("UDPBroadcastReceiver", "receive buffer size - " + socket.getReceiveBufferSize());

            // 64 KiB gives room for roughly forty 1600-byte datagrams while the loop is blocked
            // writing into the pipe.
            socket.setReceiveBufferSize(64 * 1024);
            try {
                // receiving becomes true only after the join succeeds; a failed join skips the
                // loop.
                socket.joinGroup(InetAddress.getByName("228.227.226.225"));
                receiving = true;
            } catch (IOException e){
            }

            byte[] buffer = new byte[bufferSize];
            byte[] payload;

            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

            String peerAddress = session.getHostAddress();

            long counter = 0;
            int previousNumSequence = 0;
            int packetLossCounter = 0 ;


            while (receiving) {

                socket.receive(packet);

                byte[] data = packet.getData();
                int dataLength = packet.getLength();
                Log.d("UDPBroadcastReceiver", "length of packet - " + dataLength);
                // shorter than the 12-byte header: no audio in it
                if (dataLength < 12) {
                    continue;
                }

                // The payload starts after the 12-byte header; only dataLength - 12 bytes of it
                // are piped below.
                payload = Arrays.copyOfRange(data, 12, dataLength + 1);


                // Bytes 0 to 3 of the header hold the sequence number, read little-endian, so
                // bytes 05 00 00 00 give 5.
                byte[] int_seq = Arrays.copyOfRange(data, 0, 4);
                ByteBuffer wrapped_int = ByteBuffer.wrap(int_seq);
                wrapped_int = wrapped_int.order(ByteOrder.LITTLE_ENDIAN); // big-endian by default
                int num = wrapped_int.getInt();


                if (counter > 0){
                    // check packet loss
                    int numToCompare = previousNumSequence + 1 ;

                    // gaps between the received and the expected sequence numbers over the window
                    packetLossCounter += Math.abs(num - numToCompare);

                    // check if packet came out of order
                    if ((num - previousNumSequence) <= 0){
                        // Example with a previous number of 41: 43 adds |43 - 42| = 1 to the loss
                        // count and is accepted. 40 adds 2 and is skipped, as is a repeat of 41,
                        // and previousNumSequence stays 41.
                        skipPacket = true;
                    } else {
                        previousNumSequence = num;
                        skipPacket = false;
                    }
                }

                counter = counter + 1;

                // Every 100 datagrams the loss total is logged and restarted. counter resets to 1,
                // not 0, so the sequence check keeps running across windows.
                if (counter == 101){
                    Log.d("UDPBroadcastReceiver", "lost packets" + packetLossCounter);
                    counter = 1;
                    packetLossCounter = 0;
                }


                // Only datagrams from the session host that passed the sequence check reach the
                // pipe; this write blocks while the pipe is full.
                if (packet.getAddress().getHostAddress().equals(peerAddress) && !skipPacket) {
                    pipeOut.write(payload, 0, dataLength - 12);
                }

            }
            result = false;
        } catch (SocketException e) {
            Log.d("UDPBroadcastReceiver", "doInBackground: SocketException");
            Log.d("UDPBroadcastReceiver", "doInBackground: Stream lost");
        } catch (IOException e) {
            Log.d("UDPBroadcastReceiver", "doInBackground: IOException");
        } catch (Exception e) {
            Log.d("UDPBroadcastReceiver", "doInBackground: " + e.getLocalizedMessage());
        } finally {
            Log.d("UDPBroadcastReceiver", "Multicast finished");
        }

        String tempString = "..............Multicast Lock was not here !!!!!...........";

        // stop() may already have released and nulled the lock, hence the null and isHeld checks.
        if (multicastLock != null) {
            if (multicastLock.isHeld()) {
                multicastLock.release();
                tempString = "Releasing" + " Multicast Lock";
			}
        }

        Log.d("UDPBroadcastReceiver", tempString);

        return result;
    }

    /**
     * Holds the monitor the timer block also takes. It clears the loop flag, closes and renames
     * the recording, releases the multicast lock and cancels the timer. It then leaves the group
     * and closes the socket, which makes a blocked receive throw. Last it stops and releases the
     * track and the Wi-Fi lock. audioTrack is nulled because cancel does not stop a timer run
     * already in flight, and that run checks it.
     */
    public void stop() {
        synchronized (this) {
            receiving = false;

            if (config.isAllowRec()) {
                stopRecording();
            }

            if (multicastLock != null) {
                if (multicastLock.isHeld()) {
                    multicastLock.release();
                }
                multicastLock = null;
            }


            timer.cancel();
            timer = null;

            try {
                InetAddress address = InetAddress.getByName("228.227.226.225");

                if (address != null && socket != null) {
                    socket.leaveGroup(address);
                }
                Log.d("UDPBroadcastReceiver", "......Multicast group left......");
            } catch (IOException e) {
            }

            if (socket != null) {
                socket.close();
                Log.d("UDPBroadcastReceiver", "Multicast audioSocket disconnected");

            }
            socket = null;


            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;

            if (wifiLock != null) {
                wifiLock.release();
            }
        }
    }

    /**
     * Takes an index into the gain table, which the timer thread reads on its next block.
     */
    public void setVolume(int volume) {
        this.volume = volume;
    }

}
