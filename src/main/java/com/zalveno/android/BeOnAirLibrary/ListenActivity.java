/*
 * Runs a listening session for one audio stream. On creation it reads the connection profile from
 * SessionHolder and decodes its XOR-encoded "setup" property into a SetupPacket. It then starts a
 * UdpSocketClient and shows the connected state, which creates the UdpBroadcastReceiver and starts
 * it either at once or after a passcode check. Control packets arrive in onMessage, which opens
 * voting dialogs or, on end or pause, runs onFinished; that clears everything through stopTasks
 * and later offers a stream list that restarts this activity. Every outgoing signal, answer and
 * message is a JSON string, XOR-encoded with the shared key and ended by CRLF.
 */
package com.zalveno.android.BeOnAirLibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.funnycodes.widget.AudioMonitorBar;
import com.zalveno.android.BeOnAirLibrary.dialogs.EditFieldDialog;
import com.zalveno.android.BeOnAirLibrary.dialogs.StreamListDialog;
import com.zalveno.android.BeOnAirLibrary.dialogs.VotingDialog;
import com.zalveno.android.BeOnAirLibrary.dialogs.VotingResultsDialog;
import com.zalveno.android.BeOnAirLibrary.broadcast.UdpBroadcastReceiver;
import com.zalveno.android.BeOnAirLibrary.broadcast.UdpSocketClient;
import com.zalveno.android.BeOnAirLibrary.broadcast.XorCipher;
import com.zalveno.android.BeOnAirLibrary.broadcast.packet.FinishedVotingResultPacket;
import com.zalveno.android.BeOnAirLibrary.broadcast.packet.MessagePacket;
import com.zalveno.android.BeOnAirLibrary.broadcast.packet.Packet;
import com.zalveno.android.BeOnAirLibrary.broadcast.packet.PacketFactory;
import com.zalveno.android.BeOnAirLibrary.broadcast.packet.SetupPacket;
import com.zalveno.android.BeOnAirLibrary.broadcast.packet.VotingAnswer;
import com.zalveno.android.BeOnAirLibrary.broadcast.packet.VotingDataPacket;
import com.zalveno.android.BeOnAirLibrary.util.LocationHelper;
import com.zalveno.android.BeOnAirLibrary.recording.SessionHolder;
import com.zalveno.android.BeOnAirLibrary.recording.StreamState;
import com.zalveno.android.BeOnAirListener.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.jmdns.ServiceInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the callback target for both the broadcast receiver and the socket client, so their
 * onStatus, onMessage, onConnected and onFinished calls drive this screen.
 */
public class ListenActivity extends BaseActivity implements UdpBroadcastReceiver.StatusListener, UdpSocketClient.ClientCallback {

    // Die BroadcastReceiver.
    BroadcastReceiver screenReceiver = new ScreenStateReceiver();

    // Der UdpSocketClient.
    private UdpSocketClient socketClient = null;

    /**
     * Created in showConnected, started only by startListening, and cleared by stopTasks, so it
     * can be null whenever no stream is playing.
     */
    private UdpBroadcastReceiver broadcastReceiver = null;

    // Das Verbindungsprofil.
    private ServiceInfo profile;

    // Der SetupPacket.
    private SetupPacket session;

    // Schlüssel für die XOR-Verschlüsselung der Pakete.
    private static String cipherKey = "YOUR_CIPHER_KEY";


    /**
     * Packet built by PacketFactory from the decoded setup; startStreamTask starts no client while
     * it is null.
     */
    private Packet response;

    /**
     * Stream-choice dialog shown after a stream ends; any earlier instance is dismissed and
     * dropped before a new one is built.
     */
    private StreamListDialog streamDialog;


    // Der Hostname aus dem Verbindungsprofil.
    private String host;

    // Das Audioformat.
    private int audio;

    // Die Abtastrate.
    private int sampleRate;

    // Verbindungszeit.
    private long elapsedSeconds = 0;

    // Der Timer.
    private Timer timer = null;

    // Stream status
    private TextView timerText;
    /**
     * Shows the Connected text in white while a stream runs, or the waiting text in red after it
     * ends.
     */
    private TextView statusText;


    // AudioManager.
    AudioManager audioManager = null;

    // Ursprüngliche Lautstärke.
    private int savedVolume;

    /**
     * System brightness on a 0 to 255 scale, read in onCreate; it stays 0 if the setting cannot be
     * found.
     */
    private int originalBrightness;

    /**
     * Visible while waiting for a stream and hidden once showConnected runs.
     */
    private ProgressBar progressBar = null;


    // Setup abgeschlossen?
    private Boolean connected = false;

    // Unterstream verbunden?
    private Boolean subStream = false;

    // Passwortabfrage.
    private String passcodeInput;
    /**
     * Set by a failed passcode attempt so the next prompt shows the wrong-password hint; shown
     * code never resets it.
     */
    private Boolean wrongPasscode = false;

    // Exited?
    private Boolean exited = false;

    // Flag, das "lange" Rückgabeintervalle im onFinished aktiviert.
    private Boolean longDelay = false;

    // Recording
    private Boolean recording = false;

    // Stopped?
    private Boolean stopped = false;

    /**
     * Level meter fed by onStatus and visible only while connected.
     */
    private AudioMonitorBar audioMonitor;


    // Wakelock.
    private PowerManager.WakeLock wakeLock;

    // LoudStream
    private Boolean loudEnabled = false;

    /*
     * Der eingegebene Benutzername.
     */
    private String userName;




    // TimerHandler.
    private Handler timerHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Splits the counter into hh:mm:ss; for example 3725 seconds gives 5 seconds, 62 % 60
            // = 2 minutes and 1 hour, shown as "01:02:05". The hours also wrap at 60.
            int seconds = (int) (elapsedSeconds % 60);
            int minutes = (int) (((elapsedSeconds / 60) % 60));
            int hours = (int) (((elapsedSeconds / 3600) % 60));
            timerText.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
        }
    };

    /**
     * Setup ist abgeschlossen - Die Anzeige aktualisieren.
     */
    private void showConnected(SetupPacket session) {

        // Die Anzeige aktualisieren.
        statusText .setText(getResources().getString(R.string.Connected));
        statusText.setTextColor(Color.WHITE);

        timerText.setVisibility(View.VISIBLE);

        // Den Ladeindikator ausblenden.
        progressBar.setVisibility(View.INVISIBLE);

        // Den Aktivitätsindikator aktivieren.
        audioMonitor.setVisibility(View.VISIBLE);

        // Marks the setup as complete.
        connected = true;

        // Only one timer runs at a time; stopTasks cancels and clears it, so a later connection
        // creates a new one.
        if (timer == null) {
            // Den Timer zum Erhöhen der Verbindungszeit starten.
            timer = new Timer();

            // Ticks once per second starting at once, on the Timer's own thread. For that reason
            // it only bumps the counter and posts to timerHandler, which updates the TextView on
            // the thread that created the handler.
            timer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    elapsedSeconds = elapsedSeconds + 1;
                    timerHandler.sendEmptyMessage(0);
                }

            }, 0, 1000);
        }

        // Falls ein Unterstream teilnimmt.
        if (session.isSubStream()) {
            subStream = true;
        }

        if (session.isAllowRec()) {
            // Recording needs both the session's permission and the "recordStream" intent extra;
            // setAllowRec overwrites the session flag with the extra, so a missing extra turns
            // recording off.
            boolean record = getIntent().getBooleanExtra("recordStream", false);
            session.setAllowRec(record);
            if(session.isAllowRec()){
                // Once set, onFinished forces recording on for the next stream chosen from the
                // list.
                recording = true;
                TextView record_status = (TextView)findViewById(R.id.rec);
                record_status.setVisibility(View.VISIBLE);
                // Pulses the REC label between 70% and full opacity every 1.5 seconds, reversing
                // without end.
                Animation myFadeInAnimation = new AlphaAnimation(0.7f, 1.0f);
                myFadeInAnimation.setDuration(1500);
                myFadeInAnimation.setStartOffset(10);
                myFadeInAnimation.setRepeatMode(Animation.REVERSE);
                myFadeInAnimation.setRepeatCount(Animation.INFINITE);
                record_status.startAnimation(myFadeInAnimation);
            }
        }
        // Den BroadcastReceiver anlegen und starten, wenn ein Stream vorhanden ist.
        broadcastReceiver = new UdpBroadcastReceiver(this, session, this);
        if (session.getAudio() > 0) {
            if (!session.isProtected()) {
                // Stream ohne Kennwort, einfach starten.
                startListening();
            } else {
                // Stream mit Passwort, Kennwort abfragen.
                askPasscode();
            }
        }
    }

    /**
     * Display Reply Dialogue
     */
    private void showReplyDialog(VotingDataPacket votingData){
        // The answer is sent when the dialog is dismissed, whichever way that happens.
        VotingDialog votingDialog = new VotingDialog(this, votingData);
        votingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                VotingAnswer answer = ((VotingDialog) dialog).getAnswer();

                XorCipher xorCipher = new XorCipher(cipherKey);
                // The answer JSON is XOR-encoded and ended by CRLF, like every other outgoing
                // packet.
                String data = xorCipher.encode(answer.toJson()) + "\r\n";

                try {
                    // The client may already have been cleared by stopTasks while the dialog was
                    // open; in that case nothing is sent.
                    if (socketClient != null)
                        socketClient.broadcast( data.getBytes("UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
      
            }
        });
        votingDialog.show();
     }

    /**
     *  Display Voting Results
     */
        private void showVotingResults(FinishedVotingResultPacket finishedVotingResultsPacket){
         // Only shows the results; nothing is sent back.
         new VotingResultsDialog(this, finishedVotingResultsPacket).show();
    }



    /*
     * Ein verschlüsseltes Signal mit dem Hostnamen senden.
     */
    private void sendSignal(String signal) {
        // Builds {"id": signal, "host": profile address}; callers pass "listener" when playback
        // starts and "bye" when leaving.
        Map<String, String> data = new HashMap<String, String>();
        data.put("id", signal);
        // Der Hostname.
        data.put("host", profile.getHostAddress());

        String jsonMap = new JSONObject(data).toString();

        XorCipher xorCipher = new XorCipher(cipherKey);
        // Encoded with the same key and CRLF ending as the other packets.
        String res = xorCipher.encode(jsonMap) + "\r\n";

        if (socketClient != null)
            socketClient.broadcast(res.getBytes());
    }


    /**
     * Abfrage des Benutzernamens, erstmaliger Gebrauch
     */
    private void askName() {

        // Runs only while no name has been given; saving stores the name and goes straight on to
        // askMessage, while cancel leaves the name null, so the next button press asks for it
        // again.
        String hint = getResources().getString(R.string.your_name);

        EditFieldDialog editFieldDialog = new EditFieldDialog(this, getResources().getString(R.string.Messages), hint, false, new EditFieldDialog.Callback() {

            @Override
            public void onSave(String input) {
                userName = input;
                askMessage();
            }

            @Override
            public void onCancel() {

            }});

        editFieldDialog.show();

    }

    /**
     * Nachricht abfragen.
     */
    private void askMessage() {

        // Starts with an empty hint and field, so each message is typed fresh.
        String hint =  "";

        EditFieldDialog editFieldDialog = new EditFieldDialog(this, getResources().getString(R.string.Messages), hint, false, new EditFieldDialog.Callback() {

            @Override
            public void onSave(String input) {

                // Each message carries the stored user name and the typed text.
                MessagePacket messagePacket = new MessagePacket(userName, input);

                XorCipher xorCipher = new XorCipher(cipherKey);
                String data = xorCipher.encode(messagePacket.toJson()) + "\r\n";

                if (socketClient != null)
                    socketClient.broadcast(data.getBytes());


            }

            @Override
            public void onCancel() {

            }
        });
        editFieldDialog.setFieldText("");
        // Relabels the confirm button as SEND for this dialog.
        editFieldDialog.setButtonText(getResources().getString(R.string.SEND));
        editFieldDialog.show();
    }

    /**
     * Das Setup laden.
     */
    private void loadSetup() {
        // Das Verbindungsprofil ablegen.
        SessionHolder.getInstance().setSession(profile);

        // Das Setup entschlüsseln.
        String setup = profile.getPropertyString("setup");

        // Reverses the XOR encoding of the profile's "setup" property.
        XorCipher xorCipher = new XorCipher(cipherKey);
        setup = xorCipher.decode(setup.getBytes());

        // Das erste Zeichen entfernen.
        setup = setup.substring(1);

        // After the first decoded character is dropped, the text is prefixed so that it reads as a
        // JSON object with id "setup", which lets PacketFactory choose the packet type. For
        // example, a remainder of "rec":"1"} becomes {"id":"setup","rec":"1"}.
        setup = "{\n" + "\"id\":\"setup\"," + setup;

        // Every quoted "1" or "0" anywhere in the text becomes "true" or "false"; with the example
        // above the result is {"id":"setup","rec":"true"}.
        setup = setup.replace("\"1\"", "\"true\"");
        setup = setup.replace("\"0\"", "\"false\"");

        // Kept so that startStreamTask can pass it to the socket client.
        host = profile.getHostAddress();


        try {
            JSONObject json = new JSONObject(setup);
            // On a JSONException the error is printed and response keeps its previous value, which
            // is null on the first load.
            response = PacketFactory.create(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }



        // The cast relies on the factory returning a SetupPacket for id "setup"; audio and
        // sampleRate are copied from it.
        session = (SetupPacket)response;
        audio = session.getAudio();
        sampleRate = session.getSampleRate();

        // Publishes the speaker name as the stream name in the shared StreamState.
        if (session.getSpeaker()!=null)
            StreamState.getInstance().setStreamName(session.getSpeaker());

    }

    /**
     * Den ausführenden StreamTask starten.
     */
    private void startStreamTask() {
        // Falls das Setup geladen wurde.
        if (response != null) {

            // Built from the session's control value, the host, this context and the cipher key;
            // this activity is the callback, so packets and state changes come back through
            // onMessage, onConnected and onFinished.
            socketClient = new UdpSocketClient(session.getControl(), host, this, cipherKey);
            socketClient.setCallback(this);
            socketClient.execute();
        }

    }

    /**
     * Den Stream anhalten.
     */
    private void stopTasks() {
        // Can be called more than once, from onFinished, leave, a cancelled passcode prompt and
        // onDestroy, because each part is checked for null and then cleared.
        session = null;

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

            // Alle Tasks beenden.
        if (socketClient != null) {
            // Den Task beenden.
            socketClient.cancel(true);

            // cancel(true) stops the task, and close then releases the client's socket.
            socketClient.close();

            socketClient = null;
        }

        if (broadcastReceiver != null) {

            broadcastReceiver.cancel(true);
            broadcastReceiver.stop();

            broadcastReceiver = null;
        }



        // Checked by the delayed runnable in onFinished before it offers the stream list.
        stopped = true;
    }

    /**
     * Dialog zur Abfrage des Passworts anzeigen.
     */
    private void askPasscode() {

        String hint = wrongPasscode ? getResources().getString(R.string.wrong_password) : getResources().getString(R.string.enter_password);

        EditFieldDialog editFieldDialog = new EditFieldDialog(this, getResources().getString(R.string.access_by_passcode), hint, false, new EditFieldDialog.Callback() {

            @Override
            public void onSave(String input) {
                passcodeInput = input;
                // A match starts playback; a null or wrong input marks the attempt as wrong and
                // reopens this dialog, so the prompt repeats until a match or a cancel.
                if (passcodeInput != null && passcodeInput.equals(session.getPasscode()))
                    startListening();
                else if(passcodeInput == null || !passcodeInput.equals(session.getPasscode())){
                    wrongPasscode = true;
                    askPasscode();
                }
            }

            @Override
            public void onCancel() {
                // Setting exited first keeps the delayed work in onFinished from showing the
                // stream list after this activity closes.
                exited = true;
                stopTasks();
                finish();
            }
        });
        editFieldDialog.setFieldText("");
        editFieldDialog.setButtonText(getResources().getString(R.string.Ok));
        editFieldDialog.show();
    }
    /**
     * Das Belauschen starten.
     */
    private void startListening() {
        // Run on the thread-pool executor so that it works in parallel with other AsyncTasks
        // instead of queuing behind them.
        broadcastReceiver.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Tells the sender that this device has started listening.
        sendSignal("listener");

    }


    /**
     * Den Schließ-Button.
     */
    private void bindCloseButton() {
        View view = findViewById(R.id.close_btn);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing ends the session the same way as the back button.
                leave();
            }
        });
    }

    @Override
    public void onStatus(int status) {
        // The receiver's status value is passed straight through as the meter level.
        audioMonitor.setLevel(status);
    }

    @Override
    public void onMessage(Packet packet) {

        String id = packet.getId();
        // Packet ids are compared case-insensitively, and ids other than the four handled here are
        // ignored.
        if(id.equalsIgnoreCase(PacketFactory.votingDataId)){
            VotingDataPacket votingData = (VotingDataPacket)packet;
            showReplyDialog(votingData);
        }else if(id.equalsIgnoreCase(PacketFactory.finishedVotingResultId)){
            FinishedVotingResultPacket finishedVotingResultsPacket = (FinishedVotingResultPacket)packet;
            showVotingResults(finishedVotingResultsPacket);
        }else if(id.equalsIgnoreCase(PacketFactory.endId) || id.equalsIgnoreCase(PacketFactory.pauseId)){
            // End and pause are handled the same way: the session is torn down and the screen
            // waits for a stream.
            onFinished();
        }
    }


    @Override
    public void onConnected() {
        // The listening flag is cleared only while the client task reports a state whose name
        // contains RUNNING.
        if (socketClient != null && socketClient.getStatus().toString().contains("RUNNING")){
            StreamState.getInstance().setListening(false);

        }
    }

    @Override
    public void onFinished() {

        // Nur setzen, wenn nicht beendet wurde.
        if (!exited) {
            // Sets the shared listening flag unless the user has already left.
            StreamState.getInstance().setListening(true);
        }

        stopTasks();

        connected = false;

        timerText.setVisibility(View.INVISIBLE);

        statusText.setText(getString(R.string.waitingstream));
        statusText.setTextColor(Color.RED);

        audioMonitor.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);


        // Bound to the calling thread's looper; the runnable runs after 3000 ms when longDelay is
        // set and after 500 ms otherwise.
        Handler handler = new Handler();

        // Längere Verzögerung, wenn longDelay gesetzt ist, sonst kurze Verzögerung.
        final int delay = longDelay ? 3000 : 500;

        // Die Rückkehr verzögern.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Nur auf Rückgabe behandeln, wenn nicht beendet wurde.
                if (!exited && stopped) {

                    // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), hence the version
                    // branch; on both paths the dialog is dismissed only while it is showing and
                    // the activity is not finishing.
                    if (streamDialog != null) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ){
                            if(!isFinishing() && !isDestroyed() && streamDialog.isShowing())
                                streamDialog.dismiss();
                        }else if (!isFinishing() && streamDialog.isShowing())
                            streamDialog.dismiss();

                        streamDialog = null;
                    }

                    // Choosing a source opens the recordings list for that kind. Choosing a stream
                    // finishes this activity, stores the profile in SessionHolder for the next
                    // onCreate, and starts a new ListenActivity.
                    streamDialog = new StreamListDialog(ListenActivity.this, getResources().getString(R.string.waitingstream), new StreamListDialog.Listener() {

                        @Override
                        public void onSourceChosen(int source) {
                            Intent myIntent = new Intent(ListenActivity.this,
                                    RecordingsListActivity.class);
                            myIntent.putExtra("recordingKind", source);
                            startActivity(myIntent);
                            }

                        @Override
                        public void onStreamChosen(ServiceInfo profile, boolean recordStream) {
                            ListenActivity.this.finish();
                            SessionHolder.getInstance().setSession(profile);

                            // A session that was recording keeps recording on the next stream,
                            // whatever the user chose.
                            if(recording)
                                recordStream = true;

                            startActivity(new Intent(ListenActivity.this, ListenActivity.class).putExtra("recordStream", recordStream));
                            }
                    });

                    // Only the cancel path closes the screen, and touches outside the dialog are
                    // ignored.
                    streamDialog.setCanceledOnTouchOutside(false);
                    streamDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            ListenActivity.this.finish();
                            exited = true;
                        }
                    });


                    if (!streamDialog.isShowing()) {
                        streamDialog.show();
                    }
                }
            }

        }, delay);
        // Reset right after posting, so the flag affects only this one delay.
        longDelay = false;
    }

    /**
     * Beenden
     */
    public void leave() {
        // The goodbye signal must go out before stopTasks, which clears socketClient; after that,
        // sendSignal would send nothing.
        sendSignal("bye");
        stopTasks();
        StreamState.getInstance().setListening(false);
        exited = true;
        connected = false;
        // Releases the wake lock only if it is still held, since the timed lock may already have
        // expired.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        finish();
    }

    /**
     * Schaltet die Bildschirmhelligkeit zwischen dunkel und dem ursprünglichen Wert um.
     */
    public void dimScreen(View v) {
        WindowManager.LayoutParams layout = getWindow().getAttributes();

        // A negative value means the window follows the system brightness. Any value other than 0
        // switches to fully dark, and exactly 0 restores the saved brightness scaled to 0 to 1;
        // for example, 128 becomes 128 / 255 ≈ 0.5.
        if (layout.screenBrightness < 0 || layout.screenBrightness > 0) {
            layout.screenBrightness = 0F;
        } else {
            layout.screenBrightness = originalBrightness / 255f;
        }
        getWindow().setAttributes(layout);
    }

    /**
     * Works only at maximum media volume and then toggles the receiver's volume factor between 2
     * and 1, swapping the dim_btn background to match. Any exception, such as a null receiver
     * before playback starts, is caught and printed.
     */
    public void loudStream(View v){
        try{
            View button = findViewById(R.id.dim_btn);

            int maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            if (streamVolume == maxStreamVolume){
                if (!loudEnabled){
                    broadcastReceiver.setVolume(2);
                    loudEnabled = true;
                    button.setBackgroundResource(R.drawable.buttonshape_main);
                }else{
                    broadcastReceiver.setVolume(1);
                    button.setBackgroundResource(R.drawable.buttonshape);
                    loudEnabled = false;
                }
            }else{
                // Shown when media volume is below maximum; nothing changes in that case.
                Toast.makeText(this, "Please, use your phone volume buttons to set max volume before this button", Toast.LENGTH_LONG).show();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Zurück-Button
     */
    @Override
    public void onBackPressed() {
        // The base call finishes the activity; leave then sends the goodbye signal and stops the
        // tasks.
        super.onBackPressed();
        leave();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listen);

        // register BroadcastReceiver
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Tracks screen on and off events for ScreenStateReceiver; the receiver is unregistered in
        // onDestroy.
        registerReceiver(screenReceiver, filter);

        // Set appname in the header
        String appLabel = getApplicationInfo().loadLabel(getPackageManager()).toString();
        TextView titleText = (TextView) findViewById(R.id.header_title);
        titleText.setText(appLabel);

        progressBar = (ProgressBar) findViewById(R.id.progressBarListen);

        try {
            // Read before any change to the window brightness, so that dimScreen can restore it.
            originalBrightness = android.provider.Settings.System.getInt(
                    getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            Log.d("ListenActivity", "SettingNotFoundException", e);
        }

        applyDisplaySettings();
        PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (mgr != null){
            // A partial wake lock keeps the CPU running while the screen is off. Its timeout of 10
            // * 60 * 1000 = 600000 ms lets it expire on its own if leave never releases it.
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BeONAIR:mywakelogtag");
            wakeLock.acquire(10*60*1000L /*10 minutes*/);
        }

        // Extract the session profile.
        try {
            // Any failure leaves profile null, and the activity then finishes after the views are
            // set up.
            profile = SessionHolder.getInstance().getSession();
        } catch (Exception e) {
            Log.d("ListenActivity", ".....info is not here....");
        }

        // Set status
        timerText = (TextView) findViewById(R.id.timer_value);
        statusText = (TextView) findViewById(R.id.status_text);
        statusText.setText("...");
        audioMonitor =(AudioMonitorBar) findViewById(R.id.audio_monitor);
        // Sets the meter to 15 segments and a peak detection value of 50.
        audioMonitor.setSegmentsCount(15);
        audioMonitor.setDetectPeaks(50);
        progressBar.setVisibility(View.VISIBLE);


        TextView teacher =(TextView) findViewById(R.id.publisher_name);
        if (profile != null){
            teacher.setText(profile.getName());
        }

        // Setup the audioManager.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Saved so that onDestroy can restore the media volume that was set before listening.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        findViewById(R.id.send_message_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first press asks for a name and then for a message; later presses go
                // straight to the message.
                if (userName == null){
                    askName();
                } else
                askMessage();
            }
        });

        applyDisplaySettings();

        // Returns before loadSetup, which dereferences profile.
        if (profile == null) {
            finish();
            return;
        }

        // Extract the setup information from the session-profile.
        loadSetup();

        // Must run after loadSetup, which sets response and session, and before showConnected,
        // whose startListening sends a signal through socketClient.
        startStreamTask();

        showConnected((SetupPacket) response);

        bindCloseButton();

        LocationHelper.requestLocationSettings(this);
    }


    @Override
    protected void onDestroy() {
        // Unregisters the receiver that onCreate registered, stops any tasks still running, and
        // restores the saved media volume.
        unregisterReceiver(screenReceiver);
        super.onDestroy();
        stopTasks();
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the display settings each time the activity returns to the foreground.
        applyDisplaySettings();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public static class ScreenStateReceiver extends BroadcastReceiver {
        /**
         * Static, so every instance of the receiver shares the latest screen state.
         */
        public static boolean screenOn = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the screen off and screen on actions change the flag; any other action leaves
            // it as it is.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                screenOn = false;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                screenOn = true;
            }
        }

    }


}
