/*
 * Stand-in for the speaker's broadcasting app, which can't be had here. It announces one stream
 * by mDNS, sends its audio to the multicast group, sends typed control packets and prints what
 * the listeners send back. It runs on this machine only: see the README for its command.
 */
package speaker;

import com.zalveno.android.BeOnAirLibrary.broadcast.XorCipher;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Arguments, each optional, in this order: name, control port, audio port, passcode ("-" for an
 * open stream), 16-bit mono PCM WAV file (a 440 Hz tone without one).
 */
public class SpeakerStandIn {
    private static final String CIPHER_KEY = "YOUR_CIPHER_KEY";
    private static final int SAMPLE_RATE = 16000;
    private static final int SAMPLES_PER_DATAGRAM = 320;

    private static InetAddress group;
    private static MulticastSocket sender;
    private static final XorCipher cipher = new XorCipher(CIPHER_KEY);

    public static void main(String[] args) throws Exception {
        String name = args.length > 0 ? args[0] : "Speaker";
        int controlPort = args.length > 1 ? Integer.parseInt(args[1]) : 50001;
        int audioPort = args.length > 2 ? Integer.parseInt(args[2]) : 50002;
        String passcode = args.length > 3 && !args[3].equals("-") ? args[3] : null;
        short[] samples = args.length > 4 ? readWav(args[4]) : tone();

        String route = new String(new ProcessBuilder("ip", "route", "get", "228.227.226.225")
                .redirectErrorStream(true).start().getInputStream().readAllBytes());
        if (!route.contains("dev lo ")) {
            System.err.println("The multicast route is not on this machine's loopback device; set it first (README).");
            System.exit(1);
        }
        InetAddress localhost = InetAddress.getByName("127.0.0.1");
        group = InetAddress.getByName("228.227.226.225");
        sender = new MulticastSocket();
        sender.setNetworkInterface(NetworkInterface.getByInetAddress(localhost));
        sender.setTimeToLive(0);

        JSONObject setup = new JSONObject();
        setup.put("control", String.valueOf(controlPort));
        setup.put("audio", String.valueOf(audioPort));
        setup.put("sampleRate", String.valueOf(SAMPLE_RATE));
        setup.put("allowRec", "1");
        setup.put("subStream", "0");
        setup.put("protected", passcode != null ? "1" : "0");
        if (passcode != null) {
            setup.put("passcode", passcode);
        }
        setup.put("corp", "0");
        JmDNS mdns = JmDNS.create(localhost, "speaker");
        mdns.registerService(ServiceInfo.create("_beonair._tcp.local.", name, controlPort, 0, 0,
                Collections.singletonMap("setup", cipher.encode(setup.toString()))));
        System.out.println("Announced \"" + name + "\": control port " + controlPort + ", audio port " + audioPort
                + (passcode != null ? ", passcode " + passcode : ""));

        startAudio(audioPort, samples);
        startControlPrinter(controlPort);
        readCommands(controlPort);
        mdns.close();
        System.exit(0);
    }

    private static void send(byte[] data, int port) throws Exception {
        sender.send(new DatagramPacket(data, data.length, group, port));
    }

    private static short[] tone() {
        short[] samples = new short[SAMPLE_RATE];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (12000 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
        }
        return samples;
    }

    /** The samples of the "data" chunk of a 16-bit mono PCM WAV file. */
    private static short[] readWav(String path) throws Exception {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
        int offset = 12;
        while (!new String(wav.array(), offset, 4, "US-ASCII").equals("data")) {
            offset += 8 + wav.getInt(offset + 4);
        }
        short[] samples = new short[wav.getInt(offset + 4) / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = wav.getShort(offset + 8 + 2 * i);
        }
        return samples;
    }

    /** Every 20 ms: a 4-byte little-endian sequence number, 8 more header bytes, 320 8-bit samples. */
    private static void startAudio(final int port, final short[] samples) {
        Thread audio = new Thread(new Runnable() {
            @Override
            public void run() {
                int position = 0;
                try {
                    for (int sequence = 1; ; sequence++) {
                        ByteBuffer datagram = ByteBuffer.allocate(12 + SAMPLES_PER_DATAGRAM).order(ByteOrder.LITTLE_ENDIAN);
                        datagram.putInt(sequence).putLong(0);
                        for (int i = 0; i < SAMPLES_PER_DATAGRAM; i++) {
                            datagram.put((byte) (samples[position] >> 8));
                            position = (position + 1) % samples.length;
                        }
                        send(datagram.array(), port);
                        Thread.sleep(20);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        audio.setDaemon(true);
        audio.start();
    }

    private static void startControlPrinter(final int port) throws Exception {
        final MulticastSocket socket = new MulticastSocket(port);
        socket.joinGroup(group);
        Thread printer = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                try {
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        String text = new String(packet.getData(), 0, packet.getLength()).trim();
                        System.out.println("from " + packet.getAddress().getHostAddress() + ": "
                                + cipher.decode(text.getBytes()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        printer.setDaemon(true);
        printer.start();
    }

    /** vote QUESTION, results YES NO REFRAIN, end, pause; "quit" or the end of the input stops. */
    private static void readCommands(int port) throws Exception {
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        int votingId = 0;
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("quit")) {
            String[] words = line.trim().split("\\s+", 2);
            JSONObject packet = new JSONObject();
            if (words[0].equals("vote") && words.length > 1) {
                packet.put("id", "votingData").put("questionText", words[1]).put("answerType", true)
                        .put("anonymous", false).put("votingID", ++votingId);
            } else if (words[0].equals("results") && words.length > 1) {
                String[] counts = words[1].split("\\s+");
                packet.put("id", "finishedVotingResult").put("answerType", true).put("finishedVoting", true)
                        .put("votingID", votingId).put("answers", new JSONArray())
                        .put("yesCount", Integer.parseInt(counts[0]))
                        .put("noCount", counts.length > 1 ? Integer.parseInt(counts[1]) : 0)
                        .put("refrainCount", counts.length > 2 ? Integer.parseInt(counts[2]) : 0);
            } else if (words[0].equals("end") || words[0].equals("pause")) {
                packet.put("id", words[0]);
            } else {
                System.out.println("Commands: vote QUESTION | results YES NO REFRAIN | end | pause | quit");
                continue;
            }
            send((cipher.encode(packet.toString()) + "\r\n").getBytes(), port);
            System.out.println("sent " + packet);
        }
    }
}
