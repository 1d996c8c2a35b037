/*
 * Listens on a multicast UDP port for control messages from the stream's host and sends control
 * messages to the same group. doInBackground posts "connected" to the main thread and then
 * receives datagrams. It keeps those whose sender address text matches peerAddress or the
 * StreamState stream name and hands their bytes to publishProgress. onProgressUpdate runs on the
 * UI thread: it decodes the bytes with XorCipher, parses the JSON with PacketFactory and posts the
 * Packet. onPostExecute posts "finished". Each post goes through mainHandler to the
 * ClientCallback, which setCallback must install before execute().
 */
package com.zalveno.android.BeOnAirLibrary.broadcast;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zalveno.android.BeOnAirLibrary.broadcast.packet.Packet;
import com.zalveno.android.BeOnAirLibrary.broadcast.packet.PacketFactory;
import com.zalveno.android.BeOnAirLibrary.recording.StreamState;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

import org.json.JSONException;
import org.json.JSONObject;

public class UdpSocketClient extends AsyncTask<Void, byte[], Boolean> {

	public interface ClientCallback {
		void onConnected();

		void onMessage(Packet packet);

		void onFinished();
	}

	private MulticastSocket socket;
	private WifiManager.MulticastLock multicastLock;
	private String peerAddress;
	String lastMessage = null;
	private int port;
	private boolean listening = true;
	private boolean ready = true;
	private boolean busy = false;
	private long lastSeen = 0;
	private ClientCallback callback;
	private Context context;
	private String cipherKey;
	private String streamName;

	public UdpSocketClient(int port, String peer, Context context, String cipherKey){
        super();
		this.peerAddress = peer;
		this.context = context;
		this.cipherKey = cipherKey;
		this.port = port;
		this.streamName = StreamState.getInstance().getStreamName();
	}

	/**
	 * Codes: 1 is connected, 2 carries a Packet in obj, 3 is finished; any other code is ignored.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					callback.onConnected();
					break;
				case 2:
					callback.onMessage((Packet) msg.obj);
					break;
				case 3:
					callback.onFinished();
					break;
			}
		}
	};

	private void sendMessage(int what, Packet obj){
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		mainHandler.sendMessage(msg);
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
		boolean result = true;
		try {
			WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);

			// allow multicast packets to be received
			multicastLock = wifiManager.createMulticastLock("com.zalveno.beonairListener");
			multicastLock.setReferenceCounted(true);
			multicastLock.acquire();

			multicastLock.isHeld();

			try {
				socket = new MulticastSocket(port);
			} catch (SocketException ex) {
				Log.e("UDPSocketClient", "SocketExcepion in listener: " + ex);
			}

			try {
				socket.joinGroup(InetAddress.getByName("228.227.226.225"));
			} catch (IOException e){
				e.printStackTrace();
				Log.e("UDPSocketClient", "Can't join multicast group");
			}

			socket.setTimeToLive(0);

			if (socket != null) {

				sendMessage(1, null);

				while (listening && socket !=null) {
					// A fresh zeroed buffer each time, because the String is built over all 4096
					// bytes and trim() then strips the trailing zero bytes along with any edge
					// whitespace.
					byte[] buf = new byte[4096];
					DatagramPacket packet = new DatagramPacket(buf, buf.length);

					socket.receive(packet);

					lastMessage = new String(packet.getData()).trim();
					byte[] bytes = lastMessage.getBytes("UTF-8");

					// A datagram counts when the sender's address text equals peerAddress, or
					// otherwise equals streamName; all others are dropped.
					if (peerAddress.equals(packet.getAddress().getHostAddress())){
						publishProgress(new byte[][]{ bytes });
					} else if (streamName != null && streamName.equals(packet.getAddress().getHostAddress())) {
						publishProgress(new byte[][]{ bytes });
					}


				}
			}
			if (socket != null) {
				socket.disconnect();
				socket.close();
			}
			result = false;
		} catch (IOException ex) {
		} catch (Exception ex){
			ex.printStackTrace();
		} finally {
			// close() runs on every exit path, releasing the socket and the multicast lock.
			close();
		}

		return result;
	}

	/**
	 * Nulls each field after releasing it, so a second call does nothing. Called from another
	 * thread, it closes the socket, which makes a blocked receive throw and ends doInBackground.
	 */
	public void close(){
		try {
			if (socket != null) {
				socket.close();
				socket = null;
			}
			if (multicastLock != null) {
				multicastLock.release();
				multicastLock = null;
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	public void setCallback(ClientCallback callback){
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected void onPostExecute(Boolean result) {
		sendMessage(3, null);
	}

	/**
	 * Sends data once to the multicast group on this client's port, from a new short-lived socket
	 * on its own thread, so the UI thread can call it. Traffic class 0x10 requests low-delay
	 * delivery. Send failures are only logged or ignored.
	 */
	public void broadcast(final byte[] data) {
		try {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					DatagramSocket clientSocket = null;
					try {
						clientSocket = new DatagramSocket();
						clientSocket.setTrafficClass(0x10);
						clientSocket.setBroadcast(true);
						DatagramPacket sendPacket = new DatagramPacket(data, data.length, InetAddress.getByName("228.227.226.225"), port);
						clientSocket.send(sendPacket);
						clientSocket.disconnect();
						clientSocket.close();
					} catch (SocketException ex) {

					} catch (IOException ex) {
						Log.e("UDPSocketClient", "IOException in broadcast: " + ex);
					} finally {
						if (clientSocket != null) {
							clientSocket.close();
						}
					}
				}
			});
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onProgressUpdate(byte[]... v) {
		if (v.length > 0){
			byte[] bytes = v[0];

			// A new XorCipher per message; cipherKey must match the key the sender encoded with.
			XorCipher cipher = new XorCipher(cipherKey);
			String json = cipher.decode(bytes);

			busy = false;

			try {
				// Malformed JSON is printed and the message dropped, so no callback fires for it.
				Packet packet = PacketFactory.create(new JSONObject(json));
				sendMessage(2, packet);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCancelled() {
		listening = false;
	}
}
