/*
 * Runs MainActivity against a second JmDNS instance on loopback that announces a _beonair._tcp
 * service. The first test checks that the chooser lists a stream only once its TXT record has a
 * setup entry, that choosing it sets the session and starts ListenActivity, and that each dialog
 * releases its multicast lock. The tests read the dialogs' private fields by reflection and pump
 * the main looper while polling, since discovery answers on other threads.
 */
package com.zalveno.android.BeOnAirListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.JmDNSImpl;
import javax.jmdns.impl.ServiceEventImpl;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set only by the first test and closed after each test so its announcements stop.
     */
    private JmDNS speaker;

    @After
    public void closeSpeaker() throws Exception {
        if (speaker != null) {
            speaker.close();
        }
    }

    @Before
    public void setUp() throws Exception {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(wifiInfo);
    }

    /**
     * Checks the condition first, then sleeps 100 ms and idles the main looper each round; on
     * timeout it returns quietly, so callers assert afterwards, and an always-false condition
     * simply waits the full time.
     */
    private void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private WifiManager.MulticastLock discoveryLock(Dialog dialog) {
        // Depends on the private field names lookupTask and multicastLock; if either is renamed,
        // getField throws.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(dialog, "lookupTask"), "multicastLock");
    }

    @Test
    public void listsAnnouncedStreamsAndStartsTheChosenScreen() throws Exception {
        speaker = JmDNS.create(InetAddress.getByName("127.0.0.1"), "speaker");
        // Port 50001, weight and priority 0, and a TXT record with no setup key.
        ServiceInfo room = ServiceInfo.create("_beonair._tcp.local.", "Room 1", 50001, 0, 0,
                Collections.singletonMap("a", "b"));
        speaker.registerService(room);

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView streams = (ListView) chooser.findViewById(R.id.streams_list);
        // a TXT record without the setup: not listed; listed once the setup comes
        waitFor(() -> false, 3000);
        assertEquals(0, streams.getAdapter().getCount());
        // Changing the TXT record of the registered service makes JmDNS announce the new text,
        // which the app can then list.
        room.setText(Collections.singletonMap("setup", "a setup text"));
        waitFor(() -> streams.getAdapter().getCount() > 0, 20000);
        assertEquals("Room 1", streams.getAdapter().getItem(0));
        assertTrue(discoveryLock(chooser).isHeld());

        // Position 0 selects the first row; no row view is passed.
        streams.performItemClick(null, 0, 0);
        assertEquals("Room 1", SessionHolder.getInstance().getSession().getName());
        assertEquals(ListenActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The lock may be released after the click returns, so it is polled for up to 5 s.
        waitFor(() -> !discoveryLock(chooser).isHeld(), 5000);
        assertFalse(discoveryLock(chooser).isHeld());

        activity.findViewById(R.id.streams_btn).performClick();
        Dialog list = ShadowDialog.getLatestDialog();
        // The serviceListener field is set once this dialog's discovery has started; waiting for
        // it means the lock is held before the button is expected to release it.
        waitFor(() -> ReflectionHelpers.getField(list, "serviceListener") != null, 10000);
        list.findViewById(R.id.show_recorded_broadcasts_btn).performClick();
        waitFor(() -> !discoveryLock(list).isHeld(), 5000);
        assertFalse(discoveryLock(list).isHeld());
        Intent recordings = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordingsListActivity.class.getName(), recordings.getComponent().getClassName());
        // getIntExtra's default 0 keeps a missing extra from passing as 2.
        assertEquals(2, recordings.getIntExtra("recordingKind", 0));
    }

    @Test
    public void ignoresServiceEventsAfterCancel() throws Exception {
        Robolectric.setupActivity(MainActivity.class);
        Dialog chooser = ShadowDialog.getLatestDialog();
        waitFor(() -> ReflectionHelpers.getField(chooser, "serviceListener") != null, 10000);
        ServiceListener listener = ReflectionHelpers.getField(chooser, "serviceListener");
        // ServiceEventImpl needs a JmDNSImpl, so the dialog's own mdns field supplies it; the
        // event carries no ServiceInfo.
        JmDNSImpl mdns = ReflectionHelpers.getField(chooser, "mdns");

        chooser.cancel();
        listener.serviceRemoved(new ServiceEventImpl(mdns, "_beonair._tcp.local.", "Room 1", null));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
