package com.zalveno.android.BeOnAirListener;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;

import com.zalveno.android.BeOnAirLibrary.ListenActivity;
import com.zalveno.android.BeOnAirLibrary.RecordingsListActivity;
import com.zalveno.android.BeOnAirLibrary.recording.SessionHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Collections;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private JmDNS speaker;

    @After
    public void closeSpeaker() throws Exception {
        if (speaker != null) {
            speaker.close();
        }
    }

    @Test
    public void listsAnnouncedStreamsAndStartsTheChosenScreen() throws Exception {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(wifiInfo);
        speaker = JmDNS.create(InetAddress.getByName("127.0.0.1"), "speaker");
        speaker.registerService(ServiceInfo.create("_beonair._tcp.local.", "Room 1", 50001, 0, 0,
                Collections.singletonMap("setup", "a setup text")));

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView streams = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.streams_list);
        long end = System.currentTimeMillis() + 20000;
        while (streams.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Room 1", streams.getAdapter().getItem(0));

        streams.performItemClick(null, 0, 0);
        assertEquals("Room 1", SessionHolder.getInstance().getSession().getName());
        assertEquals(ListenActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.streams_btn).performClick();
        Dialog list = ShadowDialog.getLatestDialog();
        list.findViewById(R.id.show_recorded_broadcasts_btn).performClick();
        Intent recordings = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordingsListActivity.class.getName(), recordings.getComponent().getClassName());
        assertEquals(2, recordings.getIntExtra("recordingKind", 0));
    }
}
