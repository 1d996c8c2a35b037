/*
 * Dialog that discovers BeOnAir streams on the local network and lets the user pick one or switch
 * to one of the two recorded sources. The constructor builds the views and starts a
 * ServiceLookupTask. When the task yields a JmDNS instance, a StreamServiceListener is registered,
 * and its callbacks add and remove entries in two parallel lists on the UI thread; the names list
 * also backs the adapter. Choosing a stream or a source, or cancelling, runs stopDiscovery, which
 * tears JmDNS down on a separate thread and releases the lookup's multicast lock. After cancel,
 * late service callbacks leave the lists untouched.
 */
package com.zalveno.android.BeOnAirLibrary.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalveno.android.BeOnAirLibrary.recording.RecordingStore;
import com.zalveno.android.BeOnAirLibrary.recording.StreamState;
import com.zalveno.android.BeOnAirListener.R;

import java.io.IOException;
import java.util.ArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Lists streams announced under "_beonair._tcp.local." and offers buttons for the two recorded
 * sources. The chosen stream is stored as streamName and speakerAddress in the "zalveno"
 * preferences.
 */
public class StreamListDialog extends Dialog implements AdapterView.OnItemClickListener {
    private CheckBox willRecordCheck;
    private ListView streamsList;
    /**
     * Backs the adapter directly, so changing it and then calling notifyDataSetChanged is what
     * updates the list view; streamInfos holds the matching ServiceInfo at the same index.
     */
    private ArrayList<String> streamNames = new ArrayList<String>();
    private ArrayList<ServiceInfo> streamInfos = new ArrayList<ServiceInfo>();
    private Listener listener = null;
    private ServiceListener serviceListener = null;
    private ProgressBar progressBar = null;
    private ArrayAdapter<String> adapter = null;
    private Activity activity;
    private String title;
    /**
     * Set on the UI thread from the lookup result and cleared on stopDiscovery's thread.
     */
    private JmDNS mdns = null;
    private ServiceLookupTask lookupTask;

    private static final String logTag = null;

    public interface Listener {
        public void onSourceChosen(int source);
        public void onStreamChosen(ServiceInfo streamInfo, boolean willRecord);
    }

    /**
     * These callbacks change the lists on the UI thread, where cancel clears them, so they can be
     * invoked from any thread.
     */
    public class StreamServiceListener implements ServiceListener {
        @Override
        public void serviceResolved(ServiceEvent event) {
            // The TXT record can come after serviceAdded read the info; the stream is listed then.
            serviceAdded(event);
        }

        @Override
        public void serviceAdded(final ServiceEvent event) {
            // Only infos whose TXT record has more than 10 bytes are listed, once. The name and
            // the info are appended together, so their indices stay equal.
            final ServiceInfo info = event.getDNS().getServiceInfo(event.getType(), event.getName());
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // streamNames is null after cancel, so a late event stops here before it
                    // touches listener or willRecordCheck.
                    if(streamNames == null || info == null || info.getTextBytes().length <= 10
                            || streamNames.contains(event.getName())) {
                        return;
                    }
                    streamNames.add(event.getName());
                    streamInfos.add(info);

                    refreshList();

                    // if already listening and streamName contains event name, start listening directly
                    if(StreamState.getInstance().isListening()) {
                        SharedPreferences prefs = getContext().getSharedPreferences("zalveno", Context.MODE_PRIVATE);
                        String currentStreamName = prefs.getString("streamName", "");
                        // The stream is reported with the current checkbox state and the dialog
                        // closes without saving the preferences, unlike onItemClick.
                        if(currentStreamName.contains(event.getName())) {
                            listener.onStreamChosen(info, willRecordCheck.isChecked());
                            stopDiscovery();
                            dismiss();
                        }
                    }
                }
            });
        }

        @Override
        public void serviceRemoved(final ServiceEvent event) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // names and infos are parallel lists, remove both at the same position
                    int index = streamNames == null ? -1 : streamNames.indexOf(event.getName());
                    if(index >= 0) {
                        streamNames.remove(index);
                        streamInfos.remove(index);
                    }

                    refreshList();
                }
            });
        }
    }

    public StreamListDialog(Context context, String title, Listener listener) {
        super(context);
        // The context must be an Activity, because list updates are posted with runOnUiThread; any
        // other context fails this cast.
        this.activity = (Activity)context;
        this.listener = listener;
        this.title = title;
        setupViews();
    }

    private void setupViews() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.find_stream_dialog);
        if(getWindow() != null) {
            getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        }
        setCanceledOnTouchOutside(true);
        // While listening, the block view is hidden and refreshList leaves the progress bar alone.
        if(StreamState.getInstance().isListening()) {
        	LinearLayout block=(LinearLayout)findViewById(R.id.block);
        	block.setVisibility(View.GONE);
        }

        TextView titleView = (TextView)findViewById(R.id.dialog_title);
        titleView.setText(title);

        willRecordCheck = (CheckBox)findViewById(R.id.willRecordSwitch);
        willRecordCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        streamsList = (ListView)findViewById(R.id.streams_list);
        streamsList.setOnItemClickListener(this);
        adapter = new ArrayAdapter<String>(getContext(), R.layout.stream_list, android.R.id.text1, streamNames);
        streamsList.setAdapter(adapter);

        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        refreshList();
        
        // source 2: recorded broadcasts, source 1: voice records
        final Button showBroadcastsButton = (Button)findViewById(R.id.show_recorded_broadcasts_btn);
        // Each button shows its label and the recording count for its source, for example "label:
        // 3" when source 2 has three recordings.
        showBroadcastsButton.setText(String.format("%s: %s", getContext().getString(R.string.Broadcasts), 
        		String.valueOf(RecordingStore.countRecordings(2))));
        showBroadcastsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSourceChosen(2);
                stopDiscovery();
                dismiss();
            }
        });
        final Button showVoicesButton = (Button)findViewById(R.id.show_recorded_voices_btn);
        showVoicesButton.setText(String.format("%s: %s", getContext().getString(R.string.voice_records),
        		String.valueOf(RecordingStore.countRecordings(1))));        
        showVoicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSourceChosen(1);
                stopDiscovery();
                dismiss();
            }
        });

        // The application context's Wi-Fi service is the task's only argument.
        // THREAD_POOL_EXECUTOR lets this lookup run alongside other AsyncTasks instead of waiting
        // in the serial queue.
        WifiManager wm = (WifiManager)getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        lookupTask = new ServiceLookupTask();
        lookupTask.setListener(new ServiceLookupTask.Listener() {
            @Override
            public void onServiceFound(JmDNS mdns) {
                if(mdns != null) {
                    // keep both so that stopDiscovery can shut the lookup down
                    StreamListDialog.this.mdns = mdns;
                    // closed while the lookup ran: shut it down now
                    if(!isShowing()) {
                        stopDiscovery();
                        return;
                    }
                    serviceListener = new StreamServiceListener();
                    mdns.addServiceListener("_beonair._tcp.local.", serviceListener);
                }
                // the lookup is done: the progress bar shows only while no stream is listed
                refreshList();
            }
            
            @Override
            public void onBusyChanged(boolean busy) {
                // Set directly by the task; refreshList may change it again right after, depending
                // on whether any stream is listed.
                progressBar.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
            }
        });

        lookupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, wm);
    }

    /**
     * Order is: remove the listener, unregister all services, close, then release the multicast
     * lock. mdns is set to null afterwards, so a later call does nothing more.
     */
    private void stopDiscovery() {
        refreshList();

        // shut down the lookup off the UI thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If the lookup has not delivered yet, mdns is still null and only the lock is
                // released. When onServiceFound later sees the dialog closed, it calls
                // stopDiscovery again and closes the instance.
                if(mdns != null) {
                    if(serviceListener != null) {
                        mdns.removeServiceListener("_beonair._tcp.local.", serviceListener);
                        serviceListener = null;
                    }
                    mdns.unregisterAllServices();
                    try {
                        mdns.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mdns = null;
                }
                // Runs even when mdns is null, so a lock taken by a lookup that produced no
                // instance is released too.
                lookupTask.release();
            }
        }).start();
    }

    /**
     * runOnUiThread runs at once when already on the UI thread. The progress bar shows only while
     * no stream is listed and nothing is being listened to. The null checks make this a no-op
     * after cancel.
     */
    private void refreshList() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }                
                if(streamNames != null) {
                	if(!StreamState.getInstance().isListening()) // do not show progress if already subscribed
                		progressBar.setVisibility(streamNames.size() > 0 ? View.INVISIBLE : View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void cancel() {
        // super.cancel also dismisses, so isShowing is false from here on, and a lookup result
        // that arrives later is shut down in onServiceFound.
        super.cancel();

        stopDiscovery();

        // The adapter serves as a once-only flag: the lists and the listener are cleared and
        // nulled a single time. The null lists and listener make later service callbacks and item
        // clicks return early.
        if(adapter != null) {
            adapter = null;
            listener = null;
            streamNames.clear();
            streamInfos.clear();
            streamNames = null;
            streamInfos = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // Null after cancel, or when the constructor was given none.
        if(listener == null) {
            return;
        }
        stopDiscovery();

        // pos indexes both parallel lists, which stay aligned because every add and remove changes
        // both at the same position.
        listener.onStreamChosen(streamInfos.get(pos), willRecordCheck.isChecked());
        
    	SharedPreferences prefs = getContext().getSharedPreferences("zalveno", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	String ipAddress=streamInfos.get(pos).getHostAddress();
    	editor.putString("streamName", streamNames.get(pos));
        editor.putString("speakerAddress", ipAddress);
        // apply writes asynchronously; the saved streamName later drives the automatic reconnect
        // in serviceAdded.
        editor.apply();

        dismiss();
    }
}
